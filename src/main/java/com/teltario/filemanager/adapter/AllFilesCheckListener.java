/*
 * Handles a row checkbox change by setting the item's checked flag and adding or removing the
 * holder's current position in the adapter's selectedItems, then calling the listener and
 * redrawing. The position is read from the holder when the event fires, so it follows the most
 * recent bindPosition.
 */
package com.teltario.filemanager.adapter;

import android.widget.CompoundButton;

class AllFilesCheckListener implements CompoundButton.OnCheckedChangeListener {

    final AllFilesViewHolder holder;

    AllFilesCheckListener(AllFilesViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        holder.owner.items.get(holder.position).setChecked(isChecked);
        if (isChecked) {
            // Notifies and redraws only when the position is new, so a repeated check event
            // changes nothing beyond the flag.
            if (!holder.owner.selectedItems.containsKey(holder.position)) {
                holder.owner.selectedItems.put(holder.position,
                        holder.owner.items.get(holder.position));
                if (holder.owner.listener != null) {
                    holder.owner.listener.onItemChecked(holder.position, true);
                }
                holder.owner.notifyDataSetChanged();
            }
        } else {
            if (holder.owner.selectedItems.containsKey(holder.position)) {
                holder.owner.selectedItems.remove(holder.position);
                // Unchecking the last selected row ends selection mode; checking a row never
                // starts it.
                if (holder.owner.selectedItems.size() == 0) {
                    holder.owner.selectionMode = false;
                }
                if (holder.owner.listener != null) {
                    holder.owner.listener.onItemChecked(holder.position, false);
                }
                holder.owner.notifyDataSetChanged();
            }
        }
    }
}
