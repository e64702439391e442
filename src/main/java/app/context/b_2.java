package app.context;

import android.content.Context;

public interface b_2 {

    void a(Context context);
}
