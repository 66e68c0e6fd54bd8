// Stand-in for the Play800 data SDK (a reporting service): the settings that ActivateSDK reports.
package com.play800.CommonData;

import java.util.LinkedHashMap;
import java.util.Map;

public class InitDataInfo {
    final Map<String, String> values = new LinkedHashMap<String, String>();

    public void setAid(String aid) {
        values.put("aid", aid);
    }

    public void setDataKey(String dataKey) {
        values.put("dataKey", dataKey);
    }

    public void setDataSite(String dataSite) {
        values.put("dataSite", dataSite);
    }
}
