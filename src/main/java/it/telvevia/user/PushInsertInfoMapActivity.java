/*
 * Lets the user choose a point on a map and returns its coordinates to the activity that started
 * this one. onCreate puts a map fragment into the container and sets the title from the "type"
 * extra. Cancel closes the screen without setting a result. Done reads the centre of the visible
 * map and returns it as lat and lon strings, together with the unchanged type and a constant
 * modify flag, under RESULT_OK.
 */
package it.telvevia.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.telvevia.user.ui.MapFragment_;
import it.telvevia.user.util.MapFragment;

public class PushInsertInfoMapActivity extends BaseFragmentActivity {


    private Button cancel;
    private Button done;
    private String type;
    private double lat;
    private double lon;
    private static final String TAG = "PushInsertInfoMapActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // The fragment is held in a local variable so the Done listener below can read its map
        // later.
        MapFragment mapfragment = new MapFragment_();
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.map_container, mapfragment);
        ft.commit();

        cancel = (Button) findViewById(R.id.textCancel);
        done = (Button) findViewById(R.id.textDone);
        // Only "1", "2" and "3" change the title. Any other value leaves the text from the layout,
        // and the value is still returned unchanged on Done.
        type = getIntent().getStringExtra("type");

        TextView title = (TextView) findViewById(R.id.type_action);
        switch (type) {
            case "1":
                title.setText(getResources().getString(R.string.pranzo));
                break;
            case "2":
                title.setText(getResources().getString(R.string.cena));
                break;
            case "3":
                title.setText(getResources().getString(R.string.shopping));
                break;
            default:
                break;

        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult call is made here, so the caller receives Android's default
                // RESULT_CANCELED with no data.
                finish();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // The coordinates come from the camera target, which is the point at the centre of
                // the visible map, not a tapped location. Each getMap() call reads the camera
                // position separately.
                lat = mapfragment.getMap().getCameraPosition().target.latitude;
                lon = mapfragment.getMap().getCameraPosition().target.longitude;
                // Coordinates are sent as text through String.valueOf, for example 45.5 becomes
                // "45.5", so the receiver has to parse them back into numbers.
                returnIntent.putExtra("lat", String.valueOf(lat));
                returnIntent.putExtra("lon", String.valueOf(lon));
                returnIntent.putExtra("type", type);
                returnIntent.putExtra("modify", "1");
                setResult(RESULT_OK, returnIntent);
                finish();
                Log.i(TAG, "lat: " + lat + " lon: " + lon);
            }
        });
    }
}
