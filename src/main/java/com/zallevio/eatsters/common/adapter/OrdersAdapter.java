/*
 * Feeds order history records to a RecyclerView. Active orders come first, then newest first, with
 * "active" and "past" section headers. While the data is marked incomplete, one extra loading row
 * is added at the end, and binding that row runs the loadMore callback. setDataSet then swaps in
 * the new list and the completeness flag. Tapping an order opens OrderSummaryActivity with the
 * order serialized as JSON.
 */
package com.zallevio.eatsters.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallevio.eatsters.common.R;
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity;
import com.zallevio.eatsters.common.model.order_history.OrderHistory;
import com.zallevio.eatsters.common.util.IFunction;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ViewHolder> {

  private List<OrderHistory> dataSet = new ArrayList<>();
  /**
   * Written by the countdown timer's ticks rather than per row; seconds becomes -1 when the timer
   * finishes.
   */
  int minutes;
  int seconds;
  private Context context;
  /**
   * When true there is no trailing loading row; the list constructor keeps it true, so its null
   * loadMore is never reached.
   */
  private boolean isComplete = true;
  private IFunction loadMore;
  private Gson gson = new Gson();

  static class ViewHolder extends RecyclerView.ViewHolder {
    public TextView name;
    public TextView state;
    public TextView tvHeader;
    public TextView price;
    public View stateStrip;
    public RelativeLayout rlOrder;

    public ViewHolder(View v) {
      super(v);
      name = v.findViewById(R.id.tvRestaurantName);
      state = v.findViewById(R.id.tvState);
      tvHeader = v.findViewById(R.id.tvHeader);
      price = v.findViewById(R.id.tvPrice);
      stateStrip = v.findViewById(R.id.vStateStrip);
      rlOrder = v.findViewById(R.id.rlOrder);
    }
  }

  public OrdersAdapter(Context context, IFunction loadMore) {
    this.context = context;
    this.loadMore = loadMore;
  }

  public OrdersAdapter(Context context, List<OrderHistory> dataSet) {
    this.context = context;
    sortOrders(dataSet);
    this.dataSet = dataSet;
  }

  /**
   * Sorts the given list in place. Active orders go before inactive ones, and within each group
   * createdAt runs newest first. Example: active 10:00, inactive 12:00, active 11:00 becomes
   * active 11:00, active 10:00, inactive 12:00.
   */
  private void sortOrders(List<OrderHistory> l) {
    Collections.sort(l, (o1, o2) -> {
      if (o1.isActive() && !o2.isActive()) {
        return -1;
      }
      if (!o1.isActive() && o2.isActive()) {
        return 1;
      }

      return o2.getCreatedAt().compareTo(o1.getCreatedAt());
    });
  }

  public void setDataSet(List<OrderHistory> newDataSet, boolean isComplete) {
    sortOrders(newDataSet);
    dataSet = newDataSet;
    this.isComplete = isComplete;
    notifyDataSetChanged();
  }

  @Override
  public int getItemViewType(int position) {
    if (isComplete) {
      return 0;
    }
    // Only the last position is a loading row; with 5 orders and isComplete false, getItemCount is
    // 6 and position 5 gets type 1.
    return position == getItemCount() - 1 ? 1 : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    if (viewType == 1) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_order_loading, parent, false);
      return new ViewHolder(v);
    } else {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_order, parent, false);
      return new ViewHolder(v);
    }

  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    if (holder.getItemViewType() == 1) {
      // Runs each time the loading row is bound, so scrolling it back into view before new data
      // arrives calls loadMore again.
      if (loadMore != null) loadMore.call();
    } else {
      OrderHistory orderData = dataSet.get(position);
      holder.name.setText(orderData.getRestaurantName());
      holder.price.setText(context.getString(R.string.meal_price, orderData.getTotal(), orderData.getCurrency()));
      // A string resource id, compared below against known status strings.
      int stateString = orderData.getStatusString();

      // A preparing order shows its ready time as HH:mm, or the deliver_asap text in festival
      // mode.
      if (stateString == R.string.order_preparing) {
        if (orderData.isFestivalMode()) {
          holder.state.setText(context.getString(stateString, context.getString(R.string.deliver_asap)));
        } else {
          SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
          // getReadyAt is taken as epoch milliseconds by new Date(long).
          holder.state.setText(context.getString(stateString, sdf.format(new Date(orderData.getReadyAt()))));
        }
      } else if (!orderData.isActive()) {
        SimpleDateFormat sdf;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        } else {
          sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        }
        holder.state.setText(
            context.getString(R.string.order_status_with_date,
                context.getString(stateString), sdf.format(orderData.getUpdatedAt())));
      } else {
        // Other active statuses show the resource text alone.
        holder.state.setText(stateString);
      }

      holder.stateStrip.setBackgroundResource(orderData.getStateStrip());
      holder.rlOrder.setOnClickListener(v -> {
        Intent intent = new Intent(context, OrderSummaryActivity.class).putExtra("OrderHistory", gson.toJson(orderData));
        intent.putExtra("flow_name", "orderDetailsFlow");
        OrderSummaryActivity.Companion.updateIntent(intent, orderData.getId(), true, false);
        context.startActivity(intent);
      });

      // Hidden first because recycled holders can still show a header from an earlier position.
      holder.tvHeader.setVisibility(View.GONE);
      if (position == 0 && orderData.isActive()) {
        holder.tvHeader.setText(R.string.active_orders);
        holder.tvHeader.setVisibility(View.VISIBLE);
      }
      // The "past" header marks the first inactive row, which is either position 0 when nothing is
      // active or the row right after the last active one; this relies on sortOrders' active-first
      // order. The && pairs bind before the ||.
      if (position > 0 && !orderData.isActive() && dataSet.get(position - 1).isActive() ||
          position == 0 && !orderData.isActive()) {
        holder.tvHeader.setText(R.string.past);
        holder.tvHeader.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Counts down one extra second so the first tick shows the full time. Example: Seconds 90 runs
   * 91000 ms, and a tick at about 90500 ms gives seconds 90, then minutes 1 and seconds 30, shown
   * as "01:30".
   */
  private CountDownTimer reverseTimer(int Seconds, final TextView tv, final FrameLayout flCover) {

    return new CountDownTimer(Seconds * 1000 + 1000, 1000) {

      public void onTick(long millisUntilFinished) {
        seconds = (int) (millisUntilFinished / 1000);
        minutes = seconds / 60;
        seconds = seconds % 60;
        tv.setText(String.format("%02d", minutes) + ":"
            + String.format("%02d", seconds));

      }

      // Dims the cover to half alpha and replaces the countdown with the ready-to-pick-up text.
      public void onFinish() {
        flCover.setAlpha((float) 0.5);
        tv.setText(R.string.order_ready_to_pick_up);
        seconds = -1;
      }
    }.start();
  }

  @Override
  public int getItemCount() {
    // One extra row is counted for the loading item while the data is incomplete.
    if (isComplete) {
      return this.dataSet.size();
    }
    return this.dataSet.size() + 1;
  }

  /**
   * Replaces the list without sorting it and without changing isComplete, so the header logic sees
   * whatever order the caller passes.
   */
  public void setOrders(List<OrderHistory> items) {
    this.dataSet = items;
    notifyDataSetChanged();
  }

}
