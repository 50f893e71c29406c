/*
 * Fills each chat row from a ChatMessage. getView reuses or inflates the row layout given to the
 * constructor. It then sets the text and the time, and picks a background colour and the
 * container's gravity from the message's left flag.
 */
package com.altarix.clases;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarix.R;

/**
 * Chat rows: the driver's messages on the left, the client's own on the right in another colour.
 */
public class ChatArrayAdapter extends ArrayAdapter<ChatMessage> {
    private int layout;

    public ChatArrayAdapter(Context context, int layout) {
        super(context, layout);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View fila = convertView;
        // convertView is a recycled row of the same layout, so a new one is inflated only when
        // none is given. It is not attached here, because the list attaches the row itself.
        if (fila == null)
            fila = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ChatMessage mensaje = getItem(position);
        TextView texto = (TextView) fila.findViewById(R.id.singleMessage);
        texto.setText(mensaje.message);
        texto.setBackgroundColor(mensaje.left ? Color.parseColor("#E0E0E0") : Color.parseColor("#FFE082"));
        ((TextView) fila.findViewById(R.id.txtHora)).setText(mensaje.hora);
        ((LinearLayout) fila.findViewById(R.id.singleMessageContainer)).setGravity(mensaje.left ? Gravity.START : Gravity.END);
        return fila;
    }
}
