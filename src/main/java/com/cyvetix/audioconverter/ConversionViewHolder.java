/*
 * Holds the views of one target-format row, which the chooser adapter fills with the input and
 * output formats, a speed note and a click handler.
 */
package com.cyvetix.audioconverter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Looks up a conversion row's views once, so binding does not search the hierarchy again. It also
 * keeps the activity the row was created for.
 */
class ConversionViewHolder extends RecyclerView.ViewHolder {

    final AppCompatActivity activity;
    TextView inputToOutputText;
    TextView inputText;
    TextView outputText;
    TextView conversionInfoText;
    LinearLayout itemLayout;

    public ConversionViewHolder(AppCompatActivity activity, View v) {
        super(v);
        this.activity = activity;

        inputToOutputText = (TextView) v.findViewById(R.id.input_to_output_text);
        inputText = (TextView) v.findViewById(R.id.input_text);
        outputText = (TextView) v.findViewById(R.id.output_text);
        conversionInfoText = (TextView) v.findViewById(R.id.conversion_info_text);

        // itemLayout is the whole-row click target, and the cast requires the row's view with this
        // id to be a LinearLayout.
        itemLayout = (LinearLayout) v.findViewById(R.id.conversion_item_choose);
    }
}
