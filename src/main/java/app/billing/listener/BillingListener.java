/*
 * Empty marker interface for billing listeners; it declares no methods.
 */
package app.billing.listener;

public interface BillingListener {
}
