/*
 * Steps through the tutorial strings with one page index that the button raises and the back key
 * lowers, and showPage redraws the text, the counter and the button label from that index alone. A
 * static reference to the last created instance lets finish_activity close this screen from other
 * code.
 */
package com.client.pedius;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * First-run tutorial: shows the pages of R.array.login_tutorial_pages one after the other, then opens
 * LoginNew. It stays open under the login screens until a login closes it through finish_activity.
 */
public class ScreenSlideActivity extends PediusBaseActivity {

    private static ScreenSlideActivity instance;

    private String[] pages;
    private int page = 0;
    private TextView pageText;
    private TextView pageNumber;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);
        getSupportActionBar().hide();
        // This is set before the views are bound so finish_activity can reach this screen; nothing
        // clears it, so each new instance replaces the old one.
        instance = this;

        pages = getResources().getStringArray(R.array.login_tutorial_pages);
        pageText = findViewById(R.id.tutorial_text);
        pageNumber = findViewById(R.id.tutorial_page_number);
        next = findViewById(R.id.tutorial_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page the index stays where it is and each tap starts LoginNew again;
                // e.g. with 3 pages, two taps move from index 0 to 2, and the third tap opens the
                // login.
                if (page < pages.length - 1) {
                    page++;
                    showPage();
                } else {
                    startActivity(new Intent(ScreenSlideActivity.this, LoginNew.class));
                }
            }
        });
        showPage();
    }

    private void showPage() {
        pageText.setText(pages[page]);
        pageNumber.setText((page + 1) + "/" + pages.length);
        next.setText(page < pages.length - 1 ? R.string.login_tutorial_next : R.string.login_tutorial_start);
    }

    @Override
    public void onBackPressed() {
        // Back walks the pages backwards first; only on page 0 does the default back run.
        if (page > 0) {
            page--;
            showPage();
        } else {
            super.onBackPressed();
        }
    }

    public static void finish_activity() {
        if (instance != null)
            instance.finish();
    }
}
