/*
 * Shows the sdk_main_activity layout and answers each of five handler methods with the same short
 * "get" toast, whatever view triggered it.
 */
package net.zalnetro.basic.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jalvirix.shuanglu.R;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes after super.onCreate, so the activity is set up before its content view is
        // inflated.
        setContentView(R.layout.sdk_main_activity);
    }

    /**
     * The public void signature with one View parameter is the one Android requires for a method
     * named in a layout's android:onClick attribute.
     */
    public void RequestKLDialog(View view) {
        Toast.makeText(MainActivity.this, "get", Toast.LENGTH_SHORT).show();
    }

    public void RequestVersionDialog(View view) {
        Toast.makeText(MainActivity.this, "get", Toast.LENGTH_SHORT).show();
    }

    public void RequestKLLoadingDialog(View view) {
        Toast.makeText(MainActivity.this, "get", Toast.LENGTH_SHORT).show();
    }

    public void RequestKLToast(View view) {
        Toast.makeText(MainActivity.this, "get", Toast.LENGTH_SHORT).show();
    }

    public void RequestKLHintDialog(View view) {
        Toast.makeText(MainActivity.this, "get", Toast.LENGTH_SHORT).show();
    }
}
