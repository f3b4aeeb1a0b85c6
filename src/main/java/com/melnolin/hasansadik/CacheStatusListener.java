/*
 * Declares no methods, so implementing it requires nothing.
 */
package com.melnolin.hasansadik;

interface CacheStatusListener
{
}
