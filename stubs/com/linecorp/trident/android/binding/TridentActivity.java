// Stands in for LINE Game SDK (Trident)'s TridentActivity (not served): the base of an activity that hosts the SDK's
// screens; the stand-in shows none, so it is a plain Activity.
package com.linecorp.trident.android.binding;

import android.app.Activity;

public class TridentActivity extends Activity {
}
