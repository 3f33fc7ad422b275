/*
 * Lists debug log entries from DebugLogsManager, followed by one extra footer row. Each entry row
 * shows its timestamp formatted in the ru-RU locale, followed by its link, with the content below.
 * The footer is visible only while the list is empty. setItems and clearItems replace the contents
 * and redraw every row.
 */
package com.f2p.face2place.handlers.adapters.debug;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.managers.debug.DebugLogsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DebugLogsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The footer is not stored here; it is added by position, so indices 0 to size-1 map straight
     * into this list.
     */
    private List<DebugLogsManager.DebugLogs> logsList = new ArrayList<>();
    private static final int TYPE_FOOTER = 0;
    private static final int TYPE_ITEM = 1;


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.debug_log_view, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(view);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The row just past the last entry is the footer. For example, with 3 entries getItemCount
        // is 4, positions 0 to 2 are entries and 3 is the footer; with none, position 0 is the
        // footer.
        if (position == logsList.size()) return TYPE_FOOTER;
        else return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(logsList.get(position));
        }
        if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).footerText.setText("");
            // The footer text is emptied and the footer is shown only when there are no entries;
            // otherwise it is INVISIBLE, so it still takes up its space.
            if (logsList.size() == 0) {
                ((FooterViewHolder) holder).footerText.setVisibility(View.VISIBLE);
            } else {
                ((FooterViewHolder) holder).footerText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One more than the number of entries, to make room for the footer row.
        return logsList.size() + 1;
    }

    public void setItems(List<DebugLogsManager.DebugLogs> items) {
        this.logsList.clear();
        this.logsList.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        logsList.clear();
        notifyDataSetChanged();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView title, content;

        ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            content =itemView.findViewById(R.id.content);
        }

        void bind(final DebugLogsManager.DebugLogs item) {
            // getDate is read as epoch milliseconds, and a new calendar and formatter are created
            // on every bind, so the time is rendered with the fixed pattern in the device's
            // default time zone.
            Calendar currentDate = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("ru", "RU"));
            currentDate.setTimeInMillis(item.getDate());

            String date = dateFormat.format(currentDate.getTime());

            title.setText(String.format("%s %s", date, item.getLink()));
            content.setText(item.getContent());

            itemView.setOnClickListener(view -> {

            });
            // Returning false leaves the long press unconsumed.
            itemView.setOnLongClickListener((view) -> {
                return false;
            });
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerText;
        FooterViewHolder(View view) {
            super(view);
            footerText = view.findViewById(R.id.footer_text);
        }
    }
}
