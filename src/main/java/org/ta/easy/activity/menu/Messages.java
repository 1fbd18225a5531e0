/*
 * Lists the stored messages in a two-line list. Each Message becomes a row map: "title" fills the
 * first line, and "text" holds the body plus its time as "dd.MM.yyyy HH:mm". The data is read once
 * in onCreate, so messages stored later appear only when the screen is opened again; with no
 * messages the empty view shows instead.
 */
package org.ta.easy.activity.menu;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Message;
import org.ta.easy.utils.base.BaseHelper;

/**
 * The messages stored in the messages table, newest first.
 */
public class Messages extends BaseActivity {
    private static final String TAG = "Messages";

    @Override
    public int setResourceLayout() {
        return R.layout.activity_messages;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseHelper gives them newest first.
        List<Message> messages = new BaseHelper(getApplicationContext()).getMessages(-1);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Message message : messages) {
            Map<String, String> row = new HashMap<>();
            row.put("title", message.getTitle());
            // The body and the formatted time share one map value, split by a line break, because
            // simple_list_item_2 has only two text views and text1 is already taken by the title.
            row.put("text", String.format("%s\n%s", message.getMessage(),
                    DateFormat.format("dd.MM.yyyy HH:mm", message.getTime())));
            rows.add(row);
        }
        ListView list = findViewById(R.id.messages_list);
        list.setEmptyView(findViewById(R.id.messages_empty));
        // The key array and the id array are matched by position: "title" fills text1 and "text"
        // fills text2. Renaming a key in the row maps without changing it here leaves that line
        // blank.
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "text"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
