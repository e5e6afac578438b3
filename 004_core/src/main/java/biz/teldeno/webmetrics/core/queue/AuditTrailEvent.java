/*
 * Fixed set of audit-trail action names; each constant holds a string equal to its own name, which
 * getAuditTrailEvent returns.
 */
package biz.teldeno.webmetrics.core.queue;

public enum AuditTrailEvent
{
    create("create"),
    pause("pause"),
    stop("stop"),
    abort("abort"),
    delete("delete"),
    resume("resume"),
    clone("clone"),
    convert("convert"),
    createsimple("createsimple"),
    upload("upload"),
    update("update");

    private String auditTrailEvent;

    AuditTrailEvent ( String auditTrailEvents )
    {
        this.auditTrailEvent = auditTrailEvents;
    }

    public String getAuditTrailEvent()
    {
        return auditTrailEvent;
    }
}
