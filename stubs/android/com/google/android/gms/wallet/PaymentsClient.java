// Stand-in for Google Pay's PaymentsClient (play-services-wallet is not served). Billing: it is never
// ready to pay, so isReadyToPay and loadPaymentData fail, as on a device without Google Pay.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PaymentsClient {
  private final int environment;

  PaymentsClient(int environment) {
    this.environment = environment;
  }

  public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
    return Tasks.forException(unavailable());
  }

  public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
    return Tasks.forException(unavailable());
  }

  private ApiException unavailable() {
    return new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Pay is not available (environment " + environment + ")"));
  }
}
