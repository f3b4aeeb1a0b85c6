// Stand-in for the support library's RecyclerView: a vertical scrolling list that holds one row
// per adapter item (made by the adapter's view holders) in a LinearLayout inside a ScrollView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ScrollView and keeps one view holder and row per adapter item in a vertical
 * LinearLayout, unlike the library class, a ViewGroup that recycles rows scrolled out of view.
 */
public class RecyclerView extends ScrollView
{
  public static final int NO_POSITION = -1;

  private final LinearLayout rows = new LinearLayout(getContext());
  private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
  private Adapter adapter;
  private int pendingScrollPosition = NO_POSITION;

  {
    rows.setOrientation(LinearLayout.VERTICAL);
    addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  public RecyclerView(Context context)
  {
    super(context);
  }

  public RecyclerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public RecyclerView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public void setHasFixedSize(boolean hasFixedSize)
  {
    // Only a hint for the real one's layout passes; rows here are laid out by the LinearLayout.
  }

  public void setLayoutManager(LayoutManager layout)
  {
    layout.recyclerView = this;
  }

  public Adapter getAdapter()
  {
    return adapter;
  }

  public void setAdapter(Adapter adapter)
  {
    if (this.adapter != null)
    {
      this.adapter.recyclerView = null;
    }

    this.adapter = adapter;
    // A null adapter throws NullPointerException here, while the library class accepts null to
    // clear the list.
    adapter.recyclerView = this;
    holders.clear();
    rows.removeAllViews();
    updateRows();
  }

  @SuppressWarnings("unchecked")
  private void updateRows()
  {
    int count = adapter.getItemCount();

    while (holders.size() > count)
    {
      holders.remove(holders.size() - 1);
      rows.removeViewAt(holders.size());
    }

    for (int position = 0; position < count; position++)
    {
      if (position == holders.size())
      {
        // The view type is always 0, as this Adapter has no getItemViewType to ask.
        ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
        holders.add(holder);
        rows.addView(holder.itemView);
      }

      adapter.onBindViewHolder(holders.get(position), position);
    }
  }

  int findFirstCompletelyVisibleRow()
  {
    int visibleTop = getScrollY() + getPaddingTop();
    int visibleBottom = getScrollY() + getHeight() - getPaddingBottom();

    for (int position = 0; position < rows.getChildCount(); position++)
    {
      View row = rows.getChildAt(position);

      if (rows.getTop() + row.getTop() >= visibleTop && rows.getTop() + row.getBottom() <= visibleBottom)
      {
        return position;
      }
    }

    return NO_POSITION;
  }

  void scrollToRow(int position)
  {
    pendingScrollPosition = position;
    requestLayout();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout(changed, l, t, r, b);

    if (pendingScrollPosition >= 0 && pendingScrollPosition < rows.getChildCount())
    {
      View row = rows.getChildAt(pendingScrollPosition);
      int top = rows.getTop() + row.getTop() - getPaddingTop();
      int bottom = rows.getTop() + row.getBottom() + getPaddingBottom() - getHeight();

      if (getScrollY() > top)
      {
        scrollTo(0, top);
      }
      else if (getScrollY() < bottom)
      {
        scrollTo(0, bottom);
      }
    }

    pendingScrollPosition = NO_POSITION;
  }

  public static abstract class Adapter<VH extends ViewHolder>
  {
    private RecyclerView recyclerView;

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    public final void notifyDataSetChanged()
    {
      if (recyclerView != null)
      {
        recyclerView.updateRows();
      }
    }
  }

  public static abstract class ViewHolder
  {
    public final View itemView;

    public ViewHolder(View itemView)
    {
      this.itemView = itemView;
    }
  }

  public static abstract class LayoutManager
  {
    RecyclerView recyclerView;
  }
}
