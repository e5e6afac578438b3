/*
 * Contract for objects that halt their work when a stop is pending.
 */
package biz.teldeno.webmetrics.core.rhino;

public interface Stoppable
{
    public void stopIfNeeded();
}
