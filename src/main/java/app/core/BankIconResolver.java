/*
 * Turns a bank into a drawable resource id for its logo, or 0 when no logo matches. A known
 * numeric code wins. A null code falls back to keyword matching on the name. An unknown code skips
 * the keyword pass and goes straight to the exact city-bank names.
 */
package app.core;

import com.lanmenix.smartandroid.linglongjituan.R;

public class BankIconResolver {
    /**
     * Example: code "10" gives cmb, while code "9" reaches matchCityBank, where "长沙银行" gives bcs
     * and any other name gives 0.
     */
    public static int getBankLogo(String bankCode, String bankName) {
        if(bankCode == null){
            return matchBankName(bankName);
        }
        switch(bankCode){
            case "1":
                return R.drawable.boc;
            case "2":
                return R.drawable.icbc;
            case "3":
                return R.drawable.cbc;
            case "4":
                return R.drawable.abc;
            case "5":
                return R.drawable.bocom;
            case "6":
                return R.drawable.psbc;
            case "7":
                return R.drawable.spdb;
            case "10":
                return R.drawable.cmb;
            default:
                return matchCityBank(bankName);
        }
    }

    /**
     * Checks run in a fixed order and the first keyword found wins. bankName must be non-null,
     * since contains dereferences it.
     */
    private static int matchBankName(String bankName){
        if (bankName.contains("中国银行") || bankName.contains("中行")){
            return R.drawable.boc;
        }

        if (bankName.contains("工商") || bankName.contains("工行")){
            return R.drawable.icbc;
        }

        if (bankName.contains("农业") || bankName.contains("农行")){
            return R.drawable.abc;
        }

        if (bankName.contains("建设") || bankName.contains("建行")){
            return R.drawable.cbc;
        }

        if (bankName.contains("交通") || bankName.contains("交行")){
            return R.drawable.bocom;
        }

        if (bankName.contains("邮政") || bankName.contains("邮储")){
            return R.drawable.psbc;
        }

        if (bankName.contains("招商") || bankName.contains("招行")){
            return R.drawable.cmb;
        }

        if (bankName.contains("浦发") || bankName.contains("浦东发展")){
            return R.drawable.spdb;
        }

        //城商行
        return matchCityBank(bankName);
    }

    private static int matchCityBank(String bankName){
        // Only exact full names match, and the default 0 is the no-logo result.
        switch (bankName) {
            case "甘肃银行":
                return R.drawable.bog;
            case "长沙银行":
                return R.drawable.bcs;
            default:
                return 0;
        }
    }
}
