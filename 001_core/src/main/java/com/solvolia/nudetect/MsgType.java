/*
 * Maps messageType strings such as "ARes" or "Erro" to constants. Matching through Json.decode is
 * exact and case-sensitive, so "ares" throws while a null value decodes to null.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;

/** EMV messageType values. */
public enum MsgType {
    A_REQ("AReq"),
    A_RES("ARes"),
    C_REQ("CReq"),
    C_RES("CRes"),
    P_REQ("PReq"),
    P_RES("PRes"),
    R_REQ("RReq"),
    R_RES("RRes"),
    ERRO("Erro");

    private final String value;

    MsgType(String value) { this.value = value; }

    @Override
    public String toString() { return value; }

    public static MsgType fromString(String s) throws JsonDecodeException {
        return Json.decode(values(), s);
    }
}
