/*
 * Plain Activity base that the screens extend; it adds no behaviour of its own.
 */
package com.lansarex.chongwu.base;

public class BaseActivity extends android.app.Activity {
}
