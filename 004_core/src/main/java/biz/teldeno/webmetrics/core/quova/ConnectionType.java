/*
 * Names kinds of network connection, ending with three UNKNOWN grades.
 */
package biz.teldeno.webmetrics.core.quova;

public enum ConnectionType
{
    OCX,
    TX,
    CONSUMER_SATELLITE,
    FRAMERELAY,
    DSL,
    CABLE,
    ISDN,
    DIALUP,
    FIXED_WIRELESS,
    MOBILE_WIRELESS,
    UNKNOWN_LOW,
    UNKNOWN_MEDIUM,
    UNKNOWN_HIGH
}
