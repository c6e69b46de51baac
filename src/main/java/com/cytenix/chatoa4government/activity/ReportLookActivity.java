/*
 * Shows two report fragments in one container and switches between them with hide and show, so
 * each keeps its state. On a fresh start both are added with tags and the second is hidden. After
 * recreation they are found again by tag, and the current tab is worked out from which of them is
 * visible. onTabClicked keeps the tab views' selected state and current in step with the fragment
 * that is shown.
 */
package com.cytenix.chatoa4government.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.work.MyReportFragment;
import com.cytenix.chatoa4government.activity.work.ToLookReportFragment;

/**
 * 看报告：两个标签页，"我收到的"（ToLookReportFragment）与"我发送的"（MyReportFragment）。
 */
public class ReportLookActivity extends BaseActivity {
    private Fragment[] fragments;
    private View[] tabs;
    private int current = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_look);
        ((TextView) findViewById(R.id.message_title)).setText(getIntent().getStringExtra("title"));

        tabs = new View[] { findViewById(R.id.tv_report_received), findViewById(R.id.tv_report_sent) };
        // Fragments are looked up only when restoring, because the fragment manager re-adds them
        // itself. Creating new ones then would stack duplicates in the container.
        Fragment received = savedInstanceState == null ? null
                : getSupportFragmentManager().findFragmentByTag("report_received");
        Fragment sent = savedInstanceState == null ? null
                : getSupportFragmentManager().findFragmentByTag("report_sent");
        if (received != null && sent != null) {
            fragments = new Fragment[] { received, sent };
            // For example, a user who left on the sent tab has sent visible, so current becomes 1.
            current = sent.isHidden() ? 0 : 1;
            tabs[current].setSelected(true);
        } else {
            fragments = new Fragment[] { new ToLookReportFragment(), new MyReportFragment() };
            tabs[0].setSelected(true);
            getSupportFragmentManager().beginTransaction().add(R.id.report_container, fragments[0], "report_received")
                    .add(R.id.report_container, fragments[1], "report_sent").hide(fragments[1]).commit();
        }
    }

    public void onTabClicked(View view) {
        // Any view other than the sent tab maps to index 0.
        int index = view.getId() == R.id.tv_report_sent ? 1 : 0;
        if (index == current) {
            return;
        }
        getSupportFragmentManager().beginTransaction().hide(fragments[current]).show(fragments[index]).commit();
        tabs[current].setSelected(false);
        tabs[index].setSelected(true);
        current = index;
    }
}
