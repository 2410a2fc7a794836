/*
 * Carries the update check's reply code and details; isSuccess needs code 200 and non-null data,
 * and checkUpdate sets both whenever the code is 200.
 */
package com.lansarex.chongwu.d.e;

/**
 * @描述: 更新响应
 **/

public class VersionResponse {
    public int code;
    public VersionDetail data;


    public boolean isSuccess(){
        return  code == 200 && data != null;
    }
    public static class VersionDetail {
        public String url;
        public String description;
        public int version;
    }
}
