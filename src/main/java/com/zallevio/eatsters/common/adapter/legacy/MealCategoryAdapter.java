/*
 * Shows a list of meal categories, tracking one active row by its position and marking it as
 * selected. Each row also shows a badge counting the meals already chosen in that category. That
 * count is read from the shared order in OrderStateManager, and only when the order belongs to
 * this adapter's restaurant. A tap on a row, or a call to changeCategoryById, goes through
 * changeCategory. changeCategory moves the active position, reports the category id and restaurant
 * id to the delegate, and rebinds every row. Counts and highlighting are worked out only while a
 * row is bound, so a change in the order shows up only after a rebind such as uncheckAll.
 */
package com.zallevio.eatsters.common.adapter.legacy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zallevio.eatsters.common.R;
import com.zallevio.eatsters.common.adapter.MealCategoryAdapterDelegate;
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager;
import com.zallevio.eatsters.common.model.MealCategory;
import com.zallevio.eatsters.common.model.Order;
import com.zallevio.eatsters.common.util.MyCategory;
import com.nex3z.notificationbadge.NotificationBadge;

import java.util.List;

public class MealCategoryAdapter extends RecyclerView.Adapter<MealCategoryAdapter.ViewHolder> {

    /**
     * The list is kept by reference, so binding and getItemCount read it directly; changing it
     * from outside needs a notify call to show.
     */
    private List<MealCategory> dataSet;
    private Context context;
    private MealCategoryAdapterDelegate delegate;
    /**
     * Compared with the order's restaurant to decide whether badges count anything, and passed
     * back to the delegate with each category change.
     */
    private int restaurantId;
    /**
     * A position in dataSet, not a category id; starting at 0 means the first row is highlighted
     * before any tap.
     */
    private int activeVariant = 0;

    public MealCategoryAdapter(List<MealCategory> dataSet, Context context, MealCategoryAdapterDelegate delegate, int restaurantId) {

        this.dataSet = dataSet;
        this.context = context;
        this.delegate = delegate;
        this.restaurantId = restaurantId;
    }

    // Pomocná třída
    public class ViewHolder extends RecyclerView.ViewHolder  {

        public TextView title;
        public LinearLayout llCategory;
        public NotificationBadge badge;

        /**
         * The views are looked up once per inflated item_category_picker layout and then reused on
         * every bind.
         */
        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.tvCategory);
            llCategory = v.findViewById(R.id.llCategoryPicker);
            badge = v.findViewById(R.id.badge);

        }
    }

    @NonNull
    @Override
    public MealCategoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_picker, parent, false);
        return new ViewHolder(v);
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        MealCategory mealCategory = dataSet.get(position);
        // A category id of -1 takes its title from MyCategory rather than from the category's own
        // name.
        if (mealCategory.getCategoryId() == -1) {
            holder.title.setText(MyCategory.getCategory(mealCategory.getCategoryId()));
        } else {
            holder.title.setText(mealCategory.getName());
        }

        int numberOfSelected = 0;

        // The badge number is read from the shared order during binding, so it stays fixed until
        // this row is bound again.
        Order order = OrderStateManager.Companion.getShared().getOrder();

        if (order != null) {
            // With no order, or an order from another restaurant, the count stays 0 and the badge
            // is hidden.
            if (order.getRestaurant() != null && order.getRestaurant().getId() == this.restaurantId) {
                numberOfSelected = order.getNumberOfSelectedMealsInCategory(dataSet.get(position).getCategoryId());
            }
        }

        // setPadding takes pixels; the right padding shrinks from 8 to 2 when the badge is
        // visible.
        if (numberOfSelected == 0) {
            holder.badge.setVisibility(View.GONE);
            int left = 8;
            int top = 0;
            int right = 8;
            int bottom = 0;
            holder.title.setPadding(left, top, right, bottom);
        } else {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setNumber(numberOfSelected);
            int left = 8;
            int top = 0;
            int right = 2;
            int bottom = 0;
            holder.title.setPadding(left, top, right, bottom);
        }

        // Aktivní kategorie je zvýrazněna, ostatní mají šedý okraj
        if (position == activeVariant) {
            highlightVariant(holder);
        } else {
            holder.title.setTextColor(context.getResources().getColor(R.color.colorLightText));
            holder.llCategory.setBackground(context.getResources().getDrawable(R.drawable.button_just_border_gray));
        }

        // The position captured here is the one at bind time; every category change rebinds all
        // rows, so the captured value is refreshed.
        holder.llCategory.setOnClickListener(view -> changeCategory(position));
    }

    /**
     *  Označí aktivní kategorii
     */
    private void highlightVariant(ViewHolder holder) {

        // The active row gets white text on a filled gray background, where other rows get light
        // text with a gray border.
        holder.title.setTextColor(context.getResources().getColor(R.color.white));
        holder.llCategory.setBackground(context.getResources().getDrawable(R.drawable.button_gray));
    }

    /**
     * Změní aktivní kategorii
     * @param position - pozice kategorie v seznamu
     */
    private void changeCategory(int position)  {

        // Tapping the row that is already active does nothing: the delegate is not called and no
        // redraw happens.
        if (activeVariant != position) {

            activeVariant = position;
            // The delegate is optional; when it is null the highlight still moves but no one is
            // told.
            if (delegate != null) delegate.updateCurrentCategory(dataSet.get(position).getCategoryId(), restaurantId);
            //noinspection NotifyDataSetChanged
            notifyDataSetChanged();

        }
    }

    /**
     * Scans in list order and activates the first category whose id matches; for ids [5, 9, 12]
     * and categoryId 9 that is position 1. If no id matches, nothing changes.
     */
    public void changeCategoryById(int categoryId) {

        int position = 0;

        for (MealCategory mealCategory : dataSet) {

            if (mealCategory.getCategoryId() == categoryId) {
                changeCategory(position);
                break;
            }

            position++;
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Only rebinds every row so the badges re-read the order state; activeVariant keeps its value,
     * so the highlight stays where it was.
     */
    public void uncheckAll() {
        //noinspection NotifyDataSetChanged
        notifyDataSetChanged();
    }

}
