/*
 * Lists the Stripe payment methods stored in Preferences and highlights the one the caller marks
 * as selected. The caller sets the selection through reload. Taps are reported back through
 * CardChangeInterface.onChange: a card row passes its card, and deleting the selected card passes
 * null.
 */
package com.zallevio.eatsters.common.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallevio.eatsters.common.R;
import com.zallevio.eatsters.common.util.Preferences;
import com.stripe.android.model.PaymentMethod;

import java.util.List;

public class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodsAdapter.ViewHolder> {

  private Context context;
  private List<PaymentMethod> dataSet;
  /**
   * Matched to rows by id; null highlights nothing. Only reload changes it, since a card tap only
   * notifies the caller.
   */
  private PaymentMethod selected;
  private CardChangeInterface cardChange;

  public interface CardChangeInterface {
    void onChange(PaymentMethod newSelection);
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    public TextView tvHeader;
    public TextView tvCardLast4;
    public ImageView ivDeleteButton;
    public ImageView tvCardType;
    public View vSeparator;
    public RelativeLayout rlCard;

    public ViewHolder(View v) {
      super(v);
      tvHeader = v.findViewById(R.id.tvHeader);
      tvCardLast4 = v.findViewById(R.id.tvCardLast4);
      ivDeleteButton = v.findViewById(R.id.ivDeleteButton);
      tvCardType = v.findViewById(R.id.tvCardType);
      vSeparator = v.findViewById(R.id.vSeparator);
      rlCard = v.findViewById(R.id.rlCard);
    }

  }

  public PaymentMethodsAdapter(Context context, CardChangeInterface cardChange) {
    this.context = context;
    // A snapshot of Preferences taken at construction, read again only after a delete.
    this.dataSet = Preferences.getInstance(context).getPaymentMethods();
    this.cardChange = cardChange;
  }

  @Override
  public PaymentMethodsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_payment_method, parent, false);

    return new ViewHolder(v);
  }

  /**
   * Brands are compared in lower case; any other brand clears the image so a recycled row does not
   * keep the previous icon.
   */
  private void setCardIcon(ImageView tvCardType, String cardBrand) {
    Log.d("card type", cardBrand);
    if ("visa".equals(cardBrand.toLowerCase())) {
      tvCardType.setImageResource(com.stripe.android.R.drawable.stripe_ic_visa);
    } else if ("mastercard".equals(cardBrand.toLowerCase())) {
      tvCardType.setImageResource(com.stripe.android.R.drawable.stripe_ic_mastercard);
    } else {
      tvCardType.setImageDrawable(null);
    }
  }

  @Override
  public void onBindViewHolder(PaymentMethodsAdapter.ViewHolder holder, int position) {
    PaymentMethod data = dataSet.get(position);
    holder.tvCardLast4.setText(context.getString(R.string.card_last_4_digits_brackets, data.card.last4));
    // Captured when the row is bound, so the delete listener uses the selection state from that
    // moment.
    boolean isSelected = (selected != null && selected.id.equals(data.id));
    holder.tvHeader.setTextColor(context.getResources().getColor(isSelected ? R.color.colorAccent : R.color.colorPrimaryText));
    setCardIcon(holder.tvCardType, data.card.brand.getCode());
    // Removes the card by id from Preferences, reloads the list and redraws it. If that card was
    // highlighted, it reports null so the caller can drop the selection; the selected field itself
    // is left as is.
    holder.ivDeleteButton.setOnClickListener(v -> {
      Preferences.getInstance(context).removePaymentMethod(data.id);
      dataSet = Preferences.getInstance(context).getPaymentMethods();
      notifyDataSetChanged();
      if (isSelected) {
        cardChange.onChange(null);
      }
    });

    holder.rlCard.setOnClickListener(v -> {
      cardChange.onChange(data);
    });
    // The separator is hidden on the last row: with 3 cards, position 2 gives 3 == 3, so GONE.
    holder.vSeparator.setVisibility(position + 1 == getItemCount() ? View.GONE : View.VISIBLE);

  }

  @Override
  public int getItemCount() {
    return this.dataSet.size();
  }

  /**
   * Only changes the highlight; the card list is not read again from Preferences.
   */
  public void reload(PaymentMethod selected) {
    this.selected = selected;
    notifyDataSetChanged();
  }
}
