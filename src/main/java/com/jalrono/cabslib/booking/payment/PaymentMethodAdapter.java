/*
 * Shows payment methods as list rows, each with a name, an icon, and a radio button that is
 * checked for the method passed in as selected. getView inflates row_payment_selection only when
 * no recycled view is given and stores the row's child views in a ViewHolder kept as the view tag.
 * bindView then fills the holder from the PaymentMethod at that position. The selection is fixed
 * at construction, and nothing in the adapter changes it.
 */
package com.jalrono.cabslib.booking.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalrono.cabslib.R;
import com.jalrono.cabslib.booking.models.PaymentMethod;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PaymentMethodAdapter extends ArrayAdapter<PaymentMethod> {

    public final String TAG = PaymentMethodAdapter.class.getSimpleName();
    /**
     * Matched against rows by payment method id, ignoring case, not by object identity; null
     * leaves every row unchecked.
     */
    private PaymentMethod selectedMethod;

    public PaymentMethodAdapter(Context context, List<PaymentMethod> paymentMethods, PaymentMethod selectedMethod) {
        super(context, 0, paymentMethods);
        this.selectedMethod = selectedMethod;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PaymentMethod paymentMethod = getItem(position);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_payment_selection, parent, false);
            viewHolder = createViewHolder(convertView);
            // Keeping the holder as the tag lets recycled rows skip findViewById on later calls.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        bindView(viewHolder, paymentMethod, selectedMethod);
        return convertView;
    }

    /**
     * Each branch sets every view, so a recycled row never shows values left from its previous
     * item.
     */
    private void bindView(ViewHolder viewHolder, PaymentMethod paymentMethod, PaymentMethod selectedMethod) {

        // A non-empty description is appended directly after the name, so name Card and
        // description 1234 display as Card1234. A blank name clears the text even when a
        // description exists.
        if (StringUtils.isNotBlank(paymentMethod.getName())) {
            StringBuilder builder = new StringBuilder(paymentMethod.getName().toString());
            if (StringUtils.isNotEmpty(paymentMethod.getDescription())) {
                builder.append(paymentMethod.getDescription());
            }
            viewHolder.nameText.setText(builder);
        } else {
            viewHolder.nameText.setText(null);
        }

        if (selectedMethod != null && selectedMethod.getPaymentMethodId().equalsIgnoreCase(paymentMethod.getPaymentMethodId())) {
            viewHolder.radioButton.setChecked(true);
        } else {
            viewHolder.radioButton.setChecked(false);
        }

        // The icon URL is appended to NetworkUtils.getBaseUrl(), so it is used as a path under
        // that base. Picasso loads the image into this row's ImageView.
        Picasso.with(viewHolder.nameText.getContext()).load(NetworkUtils.getBaseUrl() + paymentMethod.getIconUrl()).into(viewHolder.iconView);

    }

    private ViewHolder createViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_payment_method_name);
        viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_payment_method_icon);
        viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
        return viewHolder;
    }

    /**
     * Holds the three child views, found once per inflated row.
     */
    private final class ViewHolder {
        TextView nameText;
        RadioButton radioButton;
        ImageView iconView;
    }

}
