/*
 * Builds the full table names that this teller variant of EJService uses. The working and lasting
 * names come from Context fields and the history name from a field; each can be prefixed with the
 * channel value from the Context and qualified with schema. The three methods apply the same two
 * switches: splitForChannel and a non-null schema.
 */
package com.obmerex.cte.services.ej;

import com.obmerex.cte.base.Context;

@SuppressWarnings("unchecked")
public class EJService4Teller extends EJService {

    public EJService4Teller() {
    }

    /**
     * get table name from Context
     */
    protected String getTableName(Context context) throws Exception {
        // The result has the shape [schema.][clientType]name. Example: schema EJ, client type T
        // and working table W1 give EJ.TW1; with splitForChannel off and no schema the result is
        // just W1.
        String workingTableName = (String) context.getValueAt(workingTableField);
        // The channel value is placed directly in front of the table name with no separator; a
        // null channel value comes out as the text null.
        if (splitForChannel) {
            String clientType = (String) context.getValueAt(channelDataField);
            if (schema != null) {
                return new StringBuffer(String.valueOf(schema)).append(".")
                        .append(clientType).append(workingTableName).toString();
            } else {
                return new StringBuffer(String.valueOf(clientType)).append(workingTableName)
                        .toString();
            }
        } else {
            if (schema != null) {
                return new StringBuffer(String.valueOf(schema)).append(".")
                        .append(workingTableName).toString();
            } else {
                return workingTableName;
            }
        }
    }

    /**
     * Same composition as getTableName, but the base name is the one stored in the
     * lastingTableField Context entry.
     */
    protected String getLastTableName(Context context) throws Exception {
        String lastingTableName = (String) context.getValueAt(lastingTableField);
        if (splitForChannel) {
            String clientType = (String) context.getValueAt(channelDataField);
            if (schema != null) {
                return new StringBuffer(String.valueOf(schema)).append(".")
                        .append(clientType).append(lastingTableName).toString();
            } else {
                return new StringBuffer(String.valueOf(clientType)).append(lastingTableName)
                        .toString();
            }
        } else {
            if (schema != null) {
                return new StringBuffer(String.valueOf(schema)).append(".")
                        .append(lastingTableName).toString();
            } else {
                return lastingTableName;
            }
        }
    }

    /**
     * Unlike the other two methods, the base name is the historyTableName field rather than a
     * Context value, so only the channel prefix can vary from call to call.
     */
    protected String getHistoryTableName(Context context) throws Exception {
        if (splitForChannel) {
            String clientType = (String) context.getValueAt(channelDataField);
            if (schema != null) {
                return new StringBuffer(String.valueOf(schema)).append(".")
                        .append(clientType).append(historyTableName).toString();
            } else {
                return new StringBuffer(String.valueOf(clientType)).append(historyTableName)
                        .toString();
            }
        } else {
            if (schema != null) {
                return new StringBuffer(String.valueOf(schema)).append(".")
                        .append(historyTableName).toString();
            } else {
                return historyTableName;
            }
        }
    }

}
