package ink.itwo.common.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示: shows a Toast with the application context handed in once by init.
 */
public class IToast {
    private static Context context;

    public static void init(Context context) {
        IToast.context = context.getApplicationContext();
    }

    public static void show(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
