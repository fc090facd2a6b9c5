package com.cyvetix.audioconverter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Looks up a conversion row's views once, so binding does not search the hierarchy again. It also
 * keeps the MainActivity the row was created for.
 */
class ConversionViewHolder extends RecyclerView.ViewHolder {
    TextView inputToOutputText;
    TextView inputText;
    TextView outputText;
    LinearLayout chooseLayout;

    TextView infoText;

    final MainActivity activity;

    public ConversionViewHolder(final MainActivity activity, View view) {
        super(view);

        this.activity = activity;

        inputToOutputText = (TextView) view.findViewById(R.id.input_to_output_text);
        inputText = (TextView) view.findViewById(R.id.input_text);
        outputText = (TextView) view.findViewById(R.id.output_text);
        infoText = (TextView) view.findViewById(R.id.conversion_info_text);
        chooseLayout = (LinearLayout) view.findViewById(R.id.conversion_item_choose);
        infoText = (TextView) view.findViewById(R.id.conversion_info_text);
    }
}
