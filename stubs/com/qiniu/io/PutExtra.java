// Stand-in for Qiniu's PutExtra: the extra parameters of an upload.
package com.qiniu.io;

import java.util.HashMap;

public class PutExtra {
    public int checkCrc;
    public HashMap<String, String> params = new HashMap<String, String>();
}
