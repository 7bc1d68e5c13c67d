/*
 * Lets the user pick one payment method from the list in the KEY_PAYMENT_METHODS extra and returns
 * it as KEY_SELECTED_PAYMENT with RESULT_OK. The inner adapter shows each method with its name,
 * its icon and a radio button. The radio is checked for the method passed in as
 * KEY_SELECTED_PAYMENT. Tapping a row ends the activity at once. Without a list, no adapter is set
 * and no result is returned.
 */
package com.jalrono.cabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalrono.cabslib.booking.models.PaymentMethod;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

public class SelectPaymentActivity extends BaseAppCompatActivity {

    private ListView paymentListView;
    private List<PaymentMethod> paymentMethods;
    private PaymentMethod selectedPayment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_payment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Select Payment");

        paymentListView = (ListView) findViewById(R.id.listview);

        paymentMethods = (List<PaymentMethod>) getIntent().getSerializableExtra("KEY_PAYMENT_METHODS");
        selectedPayment = (PaymentMethod) getIntent().getSerializableExtra("KEY_SELECTED_PAYMENT");
        if (paymentMethods != null) {
            PaymentMethodAdapter paymentMethodAdapter = new PaymentMethodAdapter(this, paymentMethods, selectedPayment);
            paymentListView.setAdapter(paymentMethodAdapter);

            paymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    // The item comes from the same list the adapter shows, so the row position
                    // maps straight to it.
                    intent.putExtra("KEY_SELECTED_PAYMENT", (Serializable) paymentMethods.get(position));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    class PaymentMethodAdapter extends ArrayAdapter<PaymentMethod> {

        public final String simpleName = PaymentMethodAdapter.class.getSimpleName();
        /**
         * The method whose radio is checked. Null leaves every row unchecked.
         */
        private PaymentMethod selectedMethod;

        public PaymentMethodAdapter(Context context, List<PaymentMethod> objects, PaymentMethod selectedMethod) {
            // Resource id 0 is never used, because getView inflates its own row layout.
            super(context, 0, objects);
            this.selectedMethod = selectedMethod;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            PaymentMethod paymentMethod = getItem(position);

            RowHolder rowHolder;
            // Recycled rows reuse the RowHolder kept in their tag, which saves the view lookups.
            // Every field is rebound below, so no old data remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_payment_selection, parent, false);
                rowHolder = createHolder(convertView);
                convertView.setTag(rowHolder);
            } else {
                rowHolder = (RowHolder) convertView.getTag();
            }

            bindRow(rowHolder, paymentMethod, selectedMethod);


            return convertView;
        }

        private void bindRow(RowHolder holder, PaymentMethod paymentMethod, PaymentMethod selectedMethod) {
            // A blank name clears the text, so a recycled row doesn't keep an earlier name.
            if (StringUtils.isNotBlank(paymentMethod.getName())) {
                holder.nameText.setText(paymentMethod.getName().toString());
            } else {
                holder.nameText.setText(null);
            }

            // Ids are compared ignoring case; a selected id of "CASH" matches a row id of "cash".
            if (selectedMethod != null && selectedMethod.getPaymentMethodId().equalsIgnoreCase(paymentMethod.getPaymentMethodId())) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            // The icon URL is the base URL followed by the method's relative icon path.
            Picasso.with(SelectPaymentActivity.this).load(NetworkUtils.getBaseUrl() + paymentMethod.getIconUrl()).into(holder.iconImage);
        }

        private RowHolder createHolder(View view) {
            RowHolder rowHolder = new RowHolder();

            rowHolder.nameText = (TextView) view.findViewById(R.id.tv_payment_method_name);
            rowHolder.iconImage = (ImageView) view.findViewById(R.id.iv_payment_method_icon);
            rowHolder.radioButton = (RadioButton) view.findViewById(R.id.radio_button);

            return rowHolder;
        }

        /**
         * Holds the three row views, looked up once for each inflated row.
         */
        private final class RowHolder {
            TextView nameText;
            ImageView iconImage;
            RadioButton radioButton;
        }
    }
}
