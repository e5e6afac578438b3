/*
 * Adds a byte count to whichever of the control's active transaction and active step exist, so the
 * same bytes count toward both; a null control is ignored.
 */
package biz.teldeno.webmetrics.agent.util;

import biz.teldeno.webmetrics.agent.api.TransactionImpl;
import biz.teldeno.webmetrics.agent.api.TransactionStepImpl;
import biz.teldeno.webmetrics.agent.api.WebmetricsControl;

public class TransactionUtils
{
   public static void addBytes(WebmetricsControl control, int bytesToAdd)
   {
      if (control == null)
      {
         return;
      }

      TransactionImpl transaction = control.getActiveTransaction();
      if (transaction != null)
      {
         transaction.addBytes(bytesToAdd);
      }

      TransactionStepImpl step = control.getActiveStep();
      if (step != null)
      {
         step.addBytes(bytesToAdd);
      }
   }
}
