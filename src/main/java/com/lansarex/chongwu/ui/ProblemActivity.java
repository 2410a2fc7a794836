/*
 * Help menu: each of the three topic rows opens ProblemItemActivity with its own type number, and
 * the contact row hands off to IntentUtils.openQq.
 */
package com.lansarex.chongwu.ui;

import android.os.Bundle;
import android.view.View;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.base.BaseActivity;
import com.lansarex.chongwu.util.IntentUtils;

public class ProblemActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem);

        findViewById(R.id.how_to_open).setOnClickListener(itemClickListener);
        findViewById(R.id.how_to_close).setOnClickListener(itemClickListener);
        findViewById(R.id.auto_cancel).setOnClickListener(itemClickListener);
        findViewById(R.id.qq).setOnClickListener(itemClickListener);
    }

    public void clickBack(View v)
    {
        finish();
    }


    /**
     * The numbers 0, 1 and 2 must match the cases in ProblemItemActivity's switch, or the wrong
     * topic text appears.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId())
            {
                case R.id.how_to_open:
                    ProblemItemActivity.start(ProblemActivity.this, 0);
                    break;
                case R.id.how_to_close:
                    ProblemItemActivity.start(ProblemActivity.this, 1);
                    break;
                case R.id.auto_cancel:
                    ProblemItemActivity.start(ProblemActivity.this, 2);
                    break;
                case R.id.qq:
                    IntentUtils.openQq(ProblemActivity.this);
                    break;
            }
        }
    };

}
