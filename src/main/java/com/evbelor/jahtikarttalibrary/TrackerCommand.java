package com.evbelor.jahtikarttalibrary;

import android.content.res.Resources;

/**
 * Represents a tracker command.
 */

public class TrackerCommand {

    private String code;    // Command code

    public void setSentTime(long time) {
        this.sentTime = time;
    }

    public enum ValueType {TypeUnknown, TypeNumeric, TypeToggle}   // Number or ON/OFF
    private ValueType type;

    private Long sentTime;     // Time the command was sent (null if not yet sent)

    private String en;      // Full command and parameter description.
    private String fi;
    private String sv;

    private String value;   // Current value

    // The following fields are generated from the previous fields
    private String label;   // Short labels (first part of en/fi/sv fields)
    private String desc;    // Description (second part of en/fi/sv fields)

    private String validate;    // Simple validation rules
    private Integer minValue;   // Min allowed value
    private Integer maxValue;   // Max allowed value
    private Integer defaultValue;// Recommended default value

    public TrackerCommand() {
    }

    /**
     * Construct the user visible parts into label and desc fields
     *
     * @return true if command is valid
     */
    public boolean updateContent() {
        // type is reset first so an old type does not outlive this parse. minValue, maxValue and
        // defaultValue are not reset, so values from an earlier call remain if the new rules omit
        // them.
        type = ValueType.TypeUnknown;
        try {
            // Get the appropriate language string
            String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
            // map Norwegian languages to Swedish
            if (lang.equals("no")) lang = "sv";
            if (lang.equals("nb")) lang = "sv";
            if (lang.equals("nn")) lang = "sv";
            // After the mapping above, any language other than fi or sv gets the English text.
            String strings = getEn(); //default english
            if (lang.equals("fi")) {
                strings = getFi();
            } else if (lang.equals("sv")) {
                strings = getSv();
            }

            // The strings start with label:desc. There can be no more :'s!
            String[] sub = strings.split("\\:");
            // Exactly one ':' is required. "Label:" also fails, because split drops the trailing
            // empty part. On failure label and desc are left unchanged.
            if (sub.length != 2) return false;

            this.label = sub[0];    // short button label
            this.desc = sub[1];     // description

            // Just handle simple validation rules
            String[] rules = this.validate.split(",");
            for (String rule : rules) {
                // If both "numeric" and "toggle" appear, the later one wins.
                if (rule.equals("numeric")) {
                    type = ValueType.TypeNumeric;
                } else if (rule.equals("toggle")) {
                    type = ValueType.TypeToggle;
                } else if (rule.startsWith("min=")) {
                    String[] premin = rule.split("=");
                    // "min=" with no number, or "min=5=6", does not give two parts and is ignored.
                    if (premin.length == 2) minValue = Integer.parseInt(premin[1]);
                } else if (rule.startsWith("max=")) {
                    String[] premax = rule.split("=");
                    if (premax.length == 2) maxValue = Integer.parseInt(premax[1]);
                } else if (rule.startsWith("default=")) {
                    String[] defvals = rule.split("=");
                    if (defvals.length == 2) defaultValue = Integer.parseInt(defvals[1]);
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public String getCode() {
        return code;
    }

    public Integer getDefaultValue() {
        return defaultValue;
    }

    public String getDesc() {
        return desc;
    }

    public String getEn() {
        return en;
    }

    public String getFi() {
        return fi;
    }

    public String getLabel() {
        return label;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public Integer getMinValue() {
        return minValue;
    }

    public Long getSentTime() {
        return sentTime;
    }

    public String getSv() {
        return sv;
    }

    public ValueType getType() {
        return type;
    }

    public String getValidate() {
        return validate;
    }

    public String getValue() {
        return value;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public void setFi(String fi) {
        this.fi = fi;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSv(String sv) {
        this.sv = sv;
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
