/*
 * An amount field that appends itself as the last input filter after any existing ones. Each
 * proposed edit is rebuilt into the full resulting text and accepted only if that text matches the
 * amount pattern.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 金额输入框：只能输入数字和一个小数点，最多两位小数
 */
public class MoneyEditText extends EditText implements InputFilter {

    public MoneyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        InputFilter[] old = getFilters();
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = this;
        setFilters(filters);
    }

    // 修改后的文本不是合法金额时拒绝本次输入
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        // The text after the edit is the untouched prefix, then the new text, then the untouched
        // suffix.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // Accepts "", "12", "12." and "12.34", and rejects ".5" and "1.234". Returning null keeps
        // the edit; returning the replaced slice leaves the text unchanged. For example, typing
        // "5" after "12.34" is dropped, and deleting the "1" of "1.5" is refused because ".5"
        // fails.
        if (result.matches("(\\d+(\\.\\d{0,2})?)?")) {
            return null;
        }
        return dest.subSequence(dstart, dend);
    }
}
