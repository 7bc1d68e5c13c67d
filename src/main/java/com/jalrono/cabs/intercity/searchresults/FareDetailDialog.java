/*
 * Shows a modal fare breakdown for one intercity cab search result. A caller builds the fragment
 * through newInstance, which packs the result and its search request into the fragment arguments.
 * onCreateDialog reads them back, inflates the layout and hands it to bindViews inside an
 * AlertDialog whose only button closes it. bindViews looks up every row and applies the regular
 * typeface, then fills the rows: the request's product type chooses between a round-trip/multicity
 * section and a one-way section, and rows whose amount is zero or missing are hidden. Charges
 * common to both sections and the terms text are filled last, so they can overwrite what either
 * section set.
 */
package com.jalrono.cabs.intercity.searchresults;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.IntercityCabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.StringUtils;

import java.text.DecimalFormat;

/**
 * The fields hold view handles and the two model objects, and they are only usable after
 * onCreateDialog has run bindViews.
 */
public class FareDetailDialog extends DialogFragment {
    public static final String TAG = "a";
    /**
     * Fully qualified name of this class, computed once when the class loads.
     */
    public static final String CLASS_NAME = FareDetailDialog.class.getCanonicalName();

    /**
     * Label and value text views for each fare row; bindViews sets the value texts from cabResult,
     * from the request or from fixed strings, and replaces a label's layout text only where it
     * calls setText on it.
     */
    private TextView farePerKmValue;
    private TextView minKmChargeablePerDayText;
    private TextView minKmChargeablePerDayValue;
    private TextView numOfDaysValue;
    private TextView cancellationChargesText;
    private TextView cancellationChargesValue;
    private TextView driverAllowanceText;
    private TextView driverAllowanceValue;
    private TextView otherTaxesText;
    private TextView otherTaxesValue;
    private TextView nightChargesText;
    private TextView nightChargesValue;
    private TextView termsAndConditionsText;

    private TextView packageFareText;
    private TextView packageFareValue;
    private TextView extraFarePerKmText;
    private TextView extraFarePerKmValue;
    private TextView includedDistanceText;
    private TextView includedDistanceValue;
    private TextView termsAndConditions;
    private TextView tollStateTaxText;
    private TextView tollStateTaxValue;
    private TextView serviceTaxText;
    private TextView serviceTaxValue;
    private TextView waitingChargeText;
    private TextView waitingChargeValue;
    private TextView extraPickupDropText;
    private TextView extraPickupDropValue;

    /**
     * Both objects are restored from the arguments in onCreateDialog before bindViews reads them.
     * bindViews dereferences both without null checks, so both must be supplied to newInstance.
     */
    private CabResult cabResult;
    private IntercityCabSearchRequest request;
    /**
     * Row containers; setting one to View.GONE removes the whole label/value row and its space,
     * while the two section layouts switch between the round-trip/multicity group and the one-way
     * group.
     */
    private LinearLayout roundTripDistanceLayout;
    private LinearLayout farePerKmLayout;
    private LinearLayout numOfDaysLayout;
    private LinearLayout minChargeablePerDayLayout;
    private LinearLayout cancellationChargesLayout;
    private LinearLayout driverAllowanceLayout;
    private LinearLayout otherTaxesLayout;
    private LinearLayout nightChargesLayout;
    private LinearLayout roundTripMulticityLayout;
    private LinearLayout onewayDetailsLayout;
    private LinearLayout packageFareLayout;
    private LinearLayout extraFarePerKmLayout;
    private LinearLayout includedDistanceLayout;
    private LinearLayout serviceTaxLayout;
    private LinearLayout tollStateTaxLayout;
    private LinearLayout waitingChargeLayout;
    private LinearLayout extraPickupDropLayout;

    private TextView dialogFareDetailsText;
    private TextView roundTripDistanceText;
    private TextView roundTripDistanceValue;
    private TextView farePerKmText;
    private TextView numOfDaysText;
    
    
    /**
     * Stores both objects as Serializable arguments so the framework can restore them when it
     * recreates the fragment; the two keys must match the ones read in onCreateDialog.
     */
    public static FareDetailDialog newInstance(CabResult cabResult, IntercityCabSearchRequest request) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_CAB_RESULT", cabResult);
        bundle.putSerializable("KEY_INTER_CITY_CAB_SEARCH_REQUEST", request);
        FareDetailDialog f = new FareDetailDialog();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The AlertDialog builder supplies the parent for this view, so no root is given to the
        // inflater.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.fragment_fare_detail_dialog, null, false);

        // Arguments must be read before bindViews, which formats values from both objects straight
        // away.
        cabResult = (CabResult) getArguments().getSerializable("KEY_CAB_RESULT");
        request = (IntercityCabSearchRequest) getArguments().getSerializable("KEY_INTER_CITY_CAB_SEARCH_REQUEST");

        bindViews(view);

        // The single positive button only dismisses the dialog; no result is passed back to the
        // caller.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        builder.setView(view);
        // The dialog is created here but not shown; the DialogFragment shows and manages the
        // returned dialog.
        Dialog dialog = builder.create();
        return dialog;
    }

    /**
     * Runs once per dialog creation: it first resolves every view by id and sets the regular
     * typeface, then fills values and toggles visibility by product type and provider. All lookups
     * must come before the filling block, because later steps touch rows in either section, such
     * as the cancellation row after the branch.
     */
    private void bindViews(View view) {
       
        // Each id must exist in the inflated layout, or findViewById returns null and the
        // setTypeface call that follows throws.
        dialogFareDetailsText = (TextView) view.findViewById(R.id.tv_dialog_fare_details);
        dialogFareDetailsText.setTypeface(AppTypefaces.getRegularTypeface());
        
        roundTripDistanceLayout = (LinearLayout) view.findViewById(R.id.ll_round_trip_distance);
        roundTripDistanceText = (TextView) view.findViewById(R.id.tv_round_trip_distance_text);
        roundTripDistanceText.setTypeface(AppTypefaces.getRegularTypeface());
        roundTripDistanceValue = (TextView) view.findViewById(R.id.tv_round_trip_distance_value);
        roundTripDistanceValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        farePerKmLayout = (LinearLayout) view.findViewById(R.id.ll_fare_per_km);
        farePerKmText = (TextView) view.findViewById(R.id.tv_fare_per_km_text);
        farePerKmText.setTypeface(AppTypefaces.getRegularTypeface());
        farePerKmValue = (TextView) view.findViewById(R.id.tv_fare_per_km_value);
        farePerKmValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        numOfDaysLayout = (LinearLayout) view.findViewById(R.id.ll_no_of_days);
        numOfDaysText = (TextView) view.findViewById(R.id.tv_num_of_days_text);
        numOfDaysValue = (TextView) view.findViewById(R.id.tv_num_of_days_value);
        numOfDaysValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        minChargeablePerDayLayout = (LinearLayout) view.findViewById(R.id.ll_min_chargeable_per_day);
        minKmChargeablePerDayText = (TextView) view.findViewById(R.id.tv_min_km_chargeable_per_day_text);
        minKmChargeablePerDayText.setTypeface(AppTypefaces.getRegularTypeface());
        minKmChargeablePerDayValue = (TextView) view.findViewById(R.id.tv_min_km_chargeable_per_day_value);
        minKmChargeablePerDayValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        cancellationChargesLayout = (LinearLayout) view.findViewById(R.id.ll_cancellation_charges);
        cancellationChargesText = (TextView) view.findViewById(R.id.tv_cancellation_charges_text);
        cancellationChargesText.setTypeface(AppTypefaces.getRegularTypeface());
        cancellationChargesValue = (TextView) view.findViewById(R.id.tv_cancellation_charges_value);
        cancellationChargesValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        driverAllowanceLayout = (LinearLayout) view.findViewById(R.id.ll_driver_allowance);
        driverAllowanceText = (TextView) view.findViewById(R.id.tv_driver_allowance_text);
        driverAllowanceText.setTypeface(AppTypefaces.getRegularTypeface());
        driverAllowanceValue = (TextView) view.findViewById(R.id.tv_driver_allowance_value);
        driverAllowanceValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        otherTaxesLayout = (LinearLayout) view.findViewById(R.id.ll_other_taxes);
        otherTaxesText = (TextView) view.findViewById(R.id.tv_other_taxes_text);
        otherTaxesText.setTypeface(AppTypefaces.getRegularTypeface());
        otherTaxesValue = (TextView) view.findViewById(R.id.tv_other_taxes_value);
        otherTaxesValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        nightChargesLayout = (LinearLayout) view.findViewById(R.id.ll_night_charges);
        nightChargesText = (TextView) view.findViewById(R.id.tv_night_charges_text);
        nightChargesText.setTypeface(AppTypefaces.getRegularTypeface());
        nightChargesValue = (TextView) view.findViewById(R.id.tv_night_charges_value);
        nightChargesValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        termsAndConditionsText = (TextView) view.findViewById(R.id.tv_terms_and_conditions_text);
        termsAndConditionsText.setTypeface(AppTypefaces.getRegularTypeface());
        termsAndConditions = (TextView) view.findViewById(R.id.tv_terms_and_conditions);
        
        packageFareText = (TextView) view.findViewById(R.id.tv_package_fare_text);
        packageFareText.setTypeface(AppTypefaces.getRegularTypeface());
        packageFareValue = (TextView) view.findViewById(R.id.tv_package_fare_value);
        packageFareValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        extraFarePerKmText = (TextView) view.findViewById(R.id.tv_extra_fare_per_km_text);
        extraFarePerKmText.setTypeface(AppTypefaces.getRegularTypeface());
        extraFarePerKmValue = (TextView) view.findViewById(R.id.tv_extra_fare_per_km_value);
        extraFarePerKmValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        includedDistanceText = (TextView) view.findViewById(R.id.tv_included_distance_text);
        includedDistanceText.setTypeface(AppTypefaces.getRegularTypeface());
        includedDistanceValue = (TextView) view.findViewById(R.id.tv_included_distance_value);
        includedDistanceValue.setTypeface(AppTypefaces.getRegularTypeface());

        // The remaining section and row containers are resolved before any visibility change
        // below.
        packageFareLayout = (LinearLayout) view.findViewById(R.id.ll_package_fare);
        extraFarePerKmLayout = (LinearLayout) view.findViewById(R.id.ll_extra_fare_per_km);
        includedDistanceLayout = (LinearLayout) view.findViewById(R.id.ll_included_distance);
        roundTripMulticityLayout = (LinearLayout) view.findViewById(R.id.ll_roundtrip_multicity_details);
        onewayDetailsLayout = (LinearLayout) view.findViewById(R.id.ll_oneway_details);
        serviceTaxLayout = (LinearLayout) view.findViewById(R.id.ll_service_tax);
        tollStateTaxLayout = (LinearLayout) view.findViewById(R.id.ll_toll_state_tax);
        waitingChargeLayout = (LinearLayout) view.findViewById(R.id.ll_waiting_charge);
        extraPickupDropLayout = (LinearLayout) view.findViewById(R.id.ll_extra_pickup_drop);
        
        serviceTaxText = (TextView) view.findViewById(R.id.tv_service_tax_text);
        serviceTaxText.setTypeface(AppTypefaces.getRegularTypeface());
        serviceTaxValue = (TextView) view.findViewById(R.id.tv_service_tax_value);
        serviceTaxValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        tollStateTaxText = (TextView) view.findViewById(R.id.tv_toll_state_tax_text);
        tollStateTaxText.setTypeface(AppTypefaces.getRegularTypeface());
        tollStateTaxValue = (TextView) view.findViewById(R.id.tv_toll_state_tax_value);
        tollStateTaxValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        waitingChargeText = (TextView) view.findViewById(R.id.tv_waiting_charge_text);
        waitingChargeText.setTypeface(AppTypefaces.getRegularTypeface());
        waitingChargeValue = (TextView) view.findViewById(R.id.tv_waiting_charge_value);
        waitingChargeValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        extraPickupDropText = (TextView) view.findViewById(R.id.tv_extra_pickup_drop_text);
        extraPickupDropText.setTypeface(AppTypefaces.getRegularTypeface());
        extraPickupDropValue = (TextView) view.findViewById(R.id.tv_extra_pickup_drop_value);
        extraPickupDropValue.setTypeface(AppTypefaces.getRegularTypeface());
        
        // Prints at most two fraction digits, drops trailing zeros and puts no cap on integer
        // digits: 12.50 becomes "12.5" and 1234.0 becomes "1234".
        DecimalFormat df = new DecimalFormat("###.##");
        String currencySymbol = cabResult.getCurrencySymbol();
        // The branch follows the product type of the search request, while the terms fallback at
        // the end follows the product type stored on the result.
        if(request.getProductTypeEnum()!= ProductType.ONEWAY_INTERCITY){
            // Any type other than one-way, such as round trip or multicity, shows the
            // distance-based section and hides the package section.
            roundTripMulticityLayout.setVisibility(View.VISIBLE);
            onewayDetailsLayout.setVisibility(View.GONE);
            if (cabResult.getRoundTripDistance() > 0) {
                roundTripDistanceValue.setText(df.format(cabResult.getRoundTripDistance()) + " km");
            } else {
                roundTripDistanceLayout.setVisibility(View.GONE);
            }

            // A single base fare wins over a range; the min/max pair is tried only when the base
            // fare is not positive. With base 0, min 9 and max 12.5, the value reads symbol,
            // space, "9 - ", symbol, space, "12.5/km", and the label switches to the fare-range
            // string.
            if (cabResult.getBaseFare() > 0) {
            	farePerKmText.setText(R.string.fare_per_km);
                farePerKmValue.setText(currencySymbol + df.format(cabResult.getBaseFare()) + "/km");
            } else if (cabResult.getMinBaseFare() > 0) {
                farePerKmText.setText(R.string.fare_range_sentence_case);
                farePerKmValue.setText(currencySymbol + " " + df.format(cabResult.getMinBaseFare()) + " - " + currencySymbol + " " + df.format(cabResult.getMaxBaseFare()) + "/km");
            } else {
                farePerKmLayout.setVisibility(View.GONE);
            }

            // Trip length comes from the request's departure and return dates; a count that is not
            // positive hides the days row instead of showing zero.
            long numOfDays = CabUtils.daysBetween(request.getDepartureDate(), request.getReturnDate()); 
            if(numOfDays > 0) {
                numOfDaysValue.setText(String.valueOf(numOfDays));
            } else {
                numOfDaysLayout.setVisibility(View.GONE);
            }

            // Minimum chargeable distance is printed as the raw number, without the decimal
            // formatter.
            if (cabResult.getMinimumKM() > 0) {
                minKmChargeablePerDayValue.setText(cabResult.getMinimumKM() + " km");
            } else {
                minChargeablePerDayLayout.setVisibility(View.GONE);
            }

            // Both tax rows start visible, with the toll value set to a plain string, and the
            // provider checks below then adjust them. Provider id 1532 gets a fixed service-tax
            // value and id 52 hides both rows. Any other provider keeps both rows, with the
            // service-tax value left as inflated.
            serviceTaxLayout.setVisibility(View.VISIBLE);
            tollStateTaxLayout.setVisibility(View.VISIBLE);
            tollStateTaxText.setText(R.string.toll_parking_and_state_tax);
            tollStateTaxValue.setText("As per actuals");
            // The null check on the provider guards the id comparison, so a result without a
            // provider skips both special cases.
            if(cabResult.getCabProvider() != null && cabResult.getCabProvider().getCabProviderId() == 1532L){
                serviceTaxLayout.setVisibility(View.VISIBLE);
                serviceTaxValue.setText("6%");
            }else if(cabResult.getCabProvider() != null && cabResult.getCabProvider().getCabProviderId() == 52L){
                serviceTaxLayout.setVisibility(View.GONE);
                tollStateTaxLayout.setVisibility(View.GONE);
            }
        }else{
            // One-way shows the package section and hides the distance-based one.
            roundTripMulticityLayout.setVisibility(View.GONE);
            onewayDetailsLayout.setVisibility(View.VISIBLE);
            // An exact estimated fare goes through the decimal formatter. The range instead casts
            // each bound to int, which truncates, so bounds of 1499.9 and 2100.4 read as 1499 -
            // 2100.
            if(cabResult.getEstimatedFare() > 0){
                packageFareValue.setText(currencySymbol + df.format(cabResult.getEstimatedFare()));
            }else if (cabResult.getMinEstimatedFare() > 0){
                packageFareValue.setText(currencySymbol + " " + (int)cabResult.getMinEstimatedFare() +" - " + currencySymbol + " " + (int)cabResult.getMaxEstimatedFare());
            }else{
                packageFareLayout.setVisibility(View.GONE);
            }
            
            // Uses the same preference as the round-trip fare per km: the single base fare first,
            // then the min/max range, otherwise the row is hidden. The label keeps its layout text
            // here.
            if (cabResult.getBaseFare() > 0) {
                extraFarePerKmValue.setText(currencySymbol + df.format(cabResult.getBaseFare()) + "/km");
            } else if (cabResult.getMinBaseFare() > 0) {
                extraFarePerKmValue.setText(currencySymbol + " " + df.format(cabResult.getMinBaseFare()) + " - " + currencySymbol + " " + df.format(cabResult.getMaxBaseFare()) + "/km");
            } else {
                extraFarePerKmLayout.setVisibility(View.GONE);
            }
            
            // An included distance of zero or less hides its row.
            if (cabResult.getIncludedDistance() > 0) {
                includedDistanceValue.setText(df.format(cabResult.getIncludedDistance()) + " km");
            } else {
                includedDistanceLayout.setVisibility(View.GONE);
            }

            // The driver allowance row is forced visible with a default value from resources. The
            // provider checks below and the driver charge check after the branch may replace that
            // value.
            driverAllowanceLayout.setVisibility(View.VISIBLE);
            driverAllowanceText.setText(R.string.driver_allowance);
            driverAllowanceValue.setText(R.string.driver_allowance_one_way_val);

            serviceTaxLayout.setVisibility(View.VISIBLE);
            tollStateTaxLayout.setVisibility(View.VISIBLE);
            // Provider 1532 marks driver allowance and service tax as included and toll as extra.
            // It is the only case that reveals the waiting-charge and extra pickup/drop rows, with
            // fixed amounts prefixed by the result's currency symbol.
            if(cabResult.getCabProvider() != null && cabResult.getCabProvider().getCabProviderId() == 1532L){
                driverAllowanceValue.setText("Included");
                serviceTaxValue.setText("Included");
                tollStateTaxValue.setText("Extra");
                waitingChargeLayout.setVisibility(View.VISIBLE);
                waitingChargeValue.setText(currencySymbol + " 150/Hr");
                extraPickupDropLayout.setVisibility(View.VISIBLE);
                extraPickupDropValue.setText(currencySymbol + " 299 (with in 5 km)");
                
            }else if(cabResult.getCabProvider() != null && cabResult.getCabProvider().getCabProviderId() == 52L){
                driverAllowanceValue.setText("Included");
                serviceTaxValue.setText("Included");
                tollStateTaxValue.setText("Included");
            }
        }

        // The rows from here on run for both product types after the branch, so their values
        // override anything set above.
        if (cabResult.getCancellationCharge() > 0) {
            cancellationChargesValue.setText(currencySymbol + df.format(cabResult.getCancellationCharge()));
        } else {
            cancellationChargesLayout.setVisibility(View.GONE);
        }

        // A positive driver charge overwrites the allowance text, including an "Included" set for
        // a provider above, and forces the row visible. At zero nothing changes, so the row keeps
        // the visibility and text the branch left.
        if (cabResult.getDriverCharge() > 0) {
            driverAllowanceLayout.setVisibility(View.VISIBLE);
            driverAllowanceValue.setText(currencySymbol + df.format(cabResult.getDriverCharge()));
        }

        // Other taxes and night charges follow the same rule: a positive amount is shown with the
        // currency symbol and formatter, and anything else hides the row.
        if (cabResult.getOtherTaxes() > 0) {
            otherTaxesValue.setText(currencySymbol + df.format(cabResult.getOtherTaxes()));
        } else {
            otherTaxesLayout.setVisibility(View.GONE);
        }

        if (cabResult.getNightCharges() > 0) {
            nightChargesValue.setText(currencySymbol + df.format(cabResult.getNightCharges()));
        } else {
            nightChargesLayout.setVisibility(View.GONE);
        }
        
        // Provider's own terms win; otherwise fall back to the generic text for the product type
        if(cabResult.getCabProvider() != null && StringUtils.isNotEmpty(cabResult.getCabProvider().getTermsAndConditions())){
        	termsAndConditions.setText(cabResult.getCabProvider().getTermsAndConditions());
        }else{
        	   
        	   // Default for any product type other than one-way or multicity, so round trip and
        	   // any other type share this text.
        	   String termsText = getResources().getString(R.string.terms_condtion_round_trip);
        	   
        	   if (ProductType.ONEWAY_INTERCITY == cabResult.getProductTypeEnum()) {
        	       termsText = getResources().getString(R.string.terms_condtion_one_way);
        	   } else if (ProductType.MULTIWAY_INTERCITY == cabResult.getProductTypeEnum()) {
        	       termsText = getResources().getString(R.string.terms_condition_multicity);
        	   }
        	   termsAndConditions.setText(termsText);
        }
        

    }
}
