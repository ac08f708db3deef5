/*
 * Package-visible connection settings for one queue manager: host, port, name, channel and
 * character set.
 */
package com.obmerex.cte.services.mq;

public class QManagerDef {

    String hostName = "";
    int port = 1414;
    String qmanagerName = "";
    String channelName = "";
    int charSet = 936;

}
