package com.teltario.filemanager.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.filemanager.R;

/**
 * A card of the storage analyzer: a title and the size of its files, worked out again each time
 * the card shows; a click opens the card's files.
 */
public abstract class AnalyzerCardFragment extends Fragment implements View.OnClickListener {
    private TextView sizeText;

    /** The card's title. */
    abstract int getTitleRes();

    /** Starts the task that works out the size and hands it to setSizeText. */
    abstract void calculateSize();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.analyzer_card, container, false);
        ((TextView) view.findViewById(R.id.analyzer_card_title)).setText(getTitleRes());
        sizeText = (TextView) view.findViewById(R.id.analyzer_card_size);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        calculateSize();
    }

    public void setSizeText(String text) {
        sizeText.setText(text);
    }
}
