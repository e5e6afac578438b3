/*
 * Kinds of transaction, each flagged as recognizable or not. The flag is true where the
 * constructor receives true and false for constants declared without an argument, such as PAYMENT,
 * TRIAL and INVOICE.
 */
package biz.teldeno.webmetrics.internal.api;

public enum TransactionType {
  PAYMENT,
  UNUSED_CREDIT(true),
  MANUAL_ADJUSTMENT(true),
  TRIAL,
  LOAD_TEST(true),
  MONITOR(true),
  MONITOR_DEPOSIT(true),
  MONITOR_REFUND(true),
  QUERY_SERVICE(true),
  EXPIRATION(true),
  PAYMENT_VERIFICATION,
  INVOICE,
  FUNCTIONAL,
  TWILIO;

  private boolean recognizable;

  private TransactionType() {
  }

  private TransactionType(boolean recognizable) {
    this.recognizable = recognizable;
  }

  public boolean isRecognizable() {
    return recognizable;
  }

}
