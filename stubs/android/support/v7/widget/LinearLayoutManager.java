// Stand-in for the support library's LinearLayoutManager: the vertical list layout of the
// RecyclerView stand-in, answering for its rows' positions and scrolling it to a row.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
  public LinearLayoutManager(Context context)
  {
  }

  public int findFirstCompletelyVisibleItemPosition()
  {
    return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findFirstCompletelyVisibleRow();
  }

  public void scrollToPosition(int position)
  {
    if (recyclerView != null)
    {
      recyclerView.scrollToRow(position);
    }
  }
}
