/*
 * Shows one help topic, choosing a fixed title and a string resource from the integer "type" extra
 * that ProblemActivity sets through start.
 */
package com.lansarex.chongwu.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.base.BaseActivity;

public class ProblemItemActivity extends BaseActivity
{
    private TextView titleView;
    private TextView contentView;

    /**
     * The type goes into the "type" extra that onCreate reads back.
     */
    public static void start(Context context, int type)
    {
        Intent intent = new Intent(context, ProblemItemActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_item);

        titleView = findViewById(R.id.problem_title);
        contentView = findViewById(R.id.problem_content);

        Intent intent = getIntent();
        // A missing extra defaults to 0, so the screen falls back to the opening-the-pet topic.
        int type = intent.getIntExtra("type", 0);

        // Any type other than 0, 1 or 2 leaves both text views as the layout defines them.
        switch (type)
        {
            case 0:
                titleView.setText("如何开启桌面宠物");
                contentView.setText(R.string.open_pet);
                break;
            case 1:
                titleView.setText("如何关闭宠物");
                contentView.setText(R.string.close_pet);
                break;
            case 2:
                titleView.setText("解决宠物自动消失");
                contentView.setText(R.string.auto_cancel);
                break;
        }
    }

    public void clickBack(View v)
    {
        finish();
    }

}
