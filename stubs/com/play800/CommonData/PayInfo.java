// Stand-in for the Play800 data SDK (a reporting service): the order that PaySDK reports.
package com.play800.CommonData;

import java.util.LinkedHashMap;
import java.util.Map;

public class PayInfo {
    final Map<String, String> values = new LinkedHashMap<String, String>();

    public void setOrder_id(String orderId) {
        values.put("order_id", orderId);
    }

    public void setFree_gold(String freeGold) {
        values.put("free_gold", freeGold);
    }

    public void setIncome_channel(String incomeChannel) {
        values.put("income_channel", incomeChannel);
    }

    public void setIncome_currency(String incomeCurrency) {
        values.put("income_currency", incomeCurrency);
    }

    public void setIncome_gold(String incomeGold) {
        values.put("income_gold", incomeGold);
    }

    public void setIncome_money(String incomeMoney) {
        values.put("income_money", incomeMoney);
    }

    public void setIncome_pid(String incomePid) {
        values.put("income_pid", incomePid);
    }
}
