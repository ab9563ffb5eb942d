/*
 * Turns phone motion and touches into small JSON mouse messages and streams them to a remote host
 * over TCP. The gyroscope listener integrates angular rate into pitch and roll angles and, while
 * the slip or drag button is held, queues a move for each whole-degree change; the touch ball, the
 * touch area and the two buttons queue moves, taps and drag start and end messages. All producers
 * write the shared direction and increment fields, build JSON through buildMouseJson or
 * buildDragJson, and offer it to sendQueue, which a daemon thread drains. onCreate must run first
 * because it reads the host and starts the sender; onResume and onPause bracket the gyroscope
 * registration.
 */
package com.lornevan.source.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lornevan.projector_source.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 	desc: 模拟空鼠和触屏
 * </pre>
 */
public class SensorDemoActivity extends Activity {
    /**
     * Obtained in onCreate; onResume and onPause use it, so they rely on onCreate having run
     * first.
     */
    public SensorManager sensorManager;
    /**
     * Only this sensor type's default sensor is requested in onResume; the listener treats its
     * values as angular rates in rad/s.
     */
    public int sensorType = Sensor.TYPE_GYROSCOPE;
    /**
     * Size of the touch area in pixels, refreshed before every draw; both stay 0 until the first
     * pre-draw pass.
     */
    public int containerHeight;
    public int containerWidth;

    /**
     * Wall-clock time of the last press, shared by the touch area and the slip button to tell a
     * tap under 300 ms from a hold.
     */
    public long touchDownTime = 0;

    public Button touchBallButton; 
    public LinearLayout touchShapeLayout; 

    /**
     * Host taken from the launching intent's "address" extra; the sender connects to it lazily.
     */
    public String serverAddress = null; 
    /**
     * Touch and sensor callbacks offer JSON strings here and the sender thread polls them in
     * arrival order.
     */
    public Queue<String> sendQueue = new ConcurrentLinkedQueue<>();

    /**
     * True while the slip or drag button is held; only then does the gyroscope listener queue
     * moves.
     */
    public boolean slipping = false;
    /**
     * Treaty value for gyroscope moves: the slip button sets 2 and the drag button 3, so
     * held-button motion is tagged by which button is down.
     */
    public int treatyType = 0x2;

    /**
     * Direction codes shared by every producer: x is 2 or 3, y is 0 or 1, and any message that
     * does not update them sends the last values written.
     */
    public int xDirection; 
    public int yDirection; 

    /**
     * Magnitude of the last movement; touch paths scale pixel deltas by 5, the gyroscope uses
     * whole degrees.
     */
    public int xIncrement;
    public int yIncrement;

    /**
     * Screen coordinates from the previous ball event; raw values keep deltas stable while the
     * ball itself is being moved by layout.
     */
    public int lastRawX;
    public int lastRawY;

    /**
     * Position inside the touch area at the previous event, used for per-move deltas.
     */
    public float lastTouchX;
    public float lastTouchY;

    public Button slipButton; 
    public Button dragButton; 

    /**
     * Integrated rotation in radians about the device x, y and z axes; only x (read as pitch) and
     * z (read as roll) are converted and compared.
     */
    public float[] angles = new float[3]; 
    /**
     * Timestamp in nanoseconds of the previous sensor event; 0 means no event yet, so the first
     * event only seeds it.
     */
    public long lastTimestamp; 

    /**
     * Angles in degrees at the previous event, compared with the new ones to detect movement.
     */
    public float lastPitch; 
    public float lastRoll; 

    public final SensorEventListener gyroscopeListener = new SensorEventListener() {
        // Integrates rate times elapsed time; e.g. two events 20,000,000 ns apart give dT 0.02 s,
        // and 1.0 rad/s about x adds 0.02 rad, about 1.15 degrees.
        public void onSensorChanged(SensorEvent event) {
            if (lastTimestamp != 0) {
                // integrate angular speed (rad/s) over the elapsed nanoseconds
                final float dT = (event.timestamp - lastTimestamp) * (1.0f / 1000000000.0f);
                angles[0] += event.values[0] * dT;
                angles[1] += event.values[1] * dT;
                angles[2] += event.values[2] * dT;

                float degreeX = (float) Math.toDegrees(angles[0]);
                float degreeZ = (float) Math.toDegrees(angles[2]);

                // Difference of absolute angles; e.g. lastPitch 10.0 and degreeX 12.7 give 2.7, so
                // yIncrement 2 and yDirection 0. Since signs are dropped, a swing from -1.5 to 1.5
                // gives 0 and no move.
                float pitchIncrement = Math.abs(Math.abs(degreeX) - Math.abs(lastPitch));
                float rollIncrement = Math.abs(Math.abs(degreeZ) - Math.abs(lastRoll));
                // Reset so an axis that moved less than one degree sends 0 while keeping its
                // previous direction code.
                xIncrement = 0x0;
                yIncrement = 0x0;
                if (degreeX > lastPitch && pitchIncrement >= 0x1) {
                    yIncrement = (int) pitchIncrement; 
                    yDirection = 0x0;
                } else if (degreeX < lastPitch && pitchIncrement >= 0x1) {
                    yIncrement = (int) pitchIncrement; 
                    yDirection = 0x1;
                }

                if (degreeZ > lastRoll && rollIncrement >= 0x1) {
                    xIncrement = (int) rollIncrement; 
                    xDirection = 0x2;
                } else if (degreeZ < lastRoll && rollIncrement >= 0x1) {
                    xIncrement = (int) rollIncrement; 
                    xDirection = 0x3;
                }

                // Updated on every event, so the one-degree threshold applies per event: a slow
                // turn of under one degree between events never moves the pointer.
                lastPitch = degreeX;
                lastRoll = degreeZ;

                // Motion is integrated regardless, but messages are queued only while a button
                // holds slipping true; treatyType then selects 2 or 3.
                if (slipping) {
                    Log.i("###SensorDemoActivity###", "isAirMouseSend=====================================");

                    String mouseJson = buildMouseJson(treatyType, 0x1, xDirection, yDirection, xIncrement, yIncrement);
                    sendQueue.offer(mouseJson);
                }

            }
            // Runs for the first event too, so integration starts with the second event.
            lastTimestamp = event.timestamp;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i("###SensorDemoActivity###", "onAccuracyChanged");
        }
    };
    public Socket socket = null;
    /**
     * Consumer loop: takes one message, connects on demand, writes it, then sleeps 2 ms; an
     * interrupt during the sleep ends the loop, which is how onDestroy stops it.
     */
    public Thread sendThread = new Thread(new Runnable() {
        @SuppressWarnings("CatchMayIgnoreException")
        @Override
        public void run() {
            while (true) {
                try {
                    if (!sendQueue.isEmpty()) {
                        synchronized (SensorDemoActivity.this) {
                            String content = sendQueue.poll();
                            Log.i("###SensorDemoActivity###", content);

                            // each message is sent as a length-prefixed JSON string
                            try {
                                // Connects on the first send and again after a failure has reset
                                // the socket to null.
                                if (null == socket) {
                                    socket = new Socket(serverAddress, 12021);
                                }
                                // Read timeout of 100 ms; this loop only writes.
                                socket.setSoTimeout(0x64);
                                OutputStream os = socket.getOutputStream();
                                DataOutputStream dos = new DataOutputStream(os);
                                // Frame is a 4-byte big-endian length from writeInt followed by
                                // the bytes in the platform default charset; e.g. a 90-byte JSON
                                // string goes out as 94 bytes.
                                byte[] datas = content.getBytes();
                                dos.writeInt(datas.length);
                                dos.write(datas);
                                dos.flush();

                                Log.i("###SensorDemoActivity###", "=====================================");
                            } catch (Exception ex) {
                                Log.e("###SensorDemoActivity###", ex.getMessage());
                                try {
                                    if (null != socket) {
                                        socket.close();
                                        socket = null;
                                    }
                                } catch (IOException e) {
                                    Log.e("###SensorDemoActivity###", e.getMessage());
                                }
                            }
                        }
                    }

                    // Sleeping each pass bounds CPU use while the queue is idle and is the point
                    // where interruption is seen.
                    Thread.sleep(0x2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

    });

    
    /**
     * Packs the six protocol fields into a flat JSON object and returns its text; on a
     * JSONException it logs and returns whatever fields were already put.
     */
    public String buildMouseJson(int treaty_type, int mouse_type, int x_orientation,
                                 int y_orientation, int x_increment, int y_increment) {

        JSONObject body = new JSONObject();

        try {
            body.put("treaty_type", treaty_type);
            body.put("mouse_type", mouse_type);
            body.put("x_orientation", x_orientation);
            body.put("y_orientation", y_orientation);
            body.put("x_increment", x_increment);
            body.put("y_increment", y_increment);
        } catch (JSONException e) {
            Log.e("###SensorDemoActivity###", e.getMessage());
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * Same as buildMouseJson plus drag_type; callers pass 30 to start and 31 to end a drag.
     */
    public String buildDragJson(int treaty_type, int mouse_type, int drag_type, int x_orientation,
                                int y_orientation, int x_increment, int y_increment) {

        JSONObject body = new JSONObject();

        try {
            body.put("treaty_type", treaty_type);
            body.put("mouse_type", mouse_type);
            body.put("drag_type", drag_type);
            body.put("x_orientation", x_orientation);
            body.put("y_orientation", y_orientation);
            body.put("x_increment", x_increment);
            body.put("y_increment", y_increment);
        } catch (JSONException e) {
            Log.e("###SensorDemoActivity###", e.getMessage());
            e.printStackTrace();
        }
        return body.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.sensor);

        Intent targetServerIp = getIntent();
        // Null when the extra is absent; the value is passed unchanged to the socket constructor.
        serverAddress = targetServerIp.getStringExtra("address");
        Log.i("###SensorDemoActivity###", "target server ip is :" + serverAddress);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        touchBallButton = (Button) findViewById(R.id.touchBall);
        // Dragging the ball moves it within the touch area and sends each step as a treaty-3 move,
        // bracketed by drag start and end messages with mouse_type 0.
        touchBallButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        lastRawX = (int) event.getRawX();
                        lastRawY = (int) event.getRawY();

                        // Carries the direction and increments left by earlier events, since this
                        // press has not moved yet.
                        sendQueue.offer(buildDragJson(0x3, 0x0, 0x1e, // 30
                                xDirection, yDirection, xIncrement, yIncrement));
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int dx = (int) event.getRawX() - lastRawX;
                        int dy = (int) event.getRawY() - lastRawY;

                        // E.g. raw x going from 100 to 104 gives dx 4, xIncrement 20 and
                        // xDirection 3; a zero delta falls to codes 2 and 0.
                        xIncrement = Math.abs(dx) * 0x5;
                        yIncrement = Math.abs(dy) * 0x5;
                        if (dx > 0) {
                            xDirection = 0x3;
                        } else {
                            xDirection = 0x2;
                        }
                        if (dy > 0) {
                            yDirection = 0x1;
                        } else {
                            yDirection = 0x0;
                        }
                        sendQueue.offer(buildMouseJson(0x3, 0x0,
                                xDirection, yDirection, xIncrement, yIncrement));

                        int left = v.getLeft() + dx;
                        int top = v.getTop() + dy;
                        int right = v.getRight() + dx;
                        int bottom = v.getBottom() + dy;

                        // keep the ball inside the touch area
                        if (left < 0x0) {
                            left = 0x0;
                            right = left + v.getWidth();
                        }

                        // Clamping one edge shifts the opposite edge with it so the size is kept;
                        // e.g. width 100, containerWidth 500 and right 530 give right 500 and left
                        // 400.
                        if (right > containerWidth) {
                            right = containerWidth;
                            left = right - v.getWidth();
                        }

                        if (top < 0x0) {
                            top = 0x0;
                            bottom = top + v.getHeight();
                        }

                        if (bottom > containerHeight) {
                            bottom = containerHeight;
                            top = bottom - v.getHeight();
                        }

                        v.layout(left, top, right, bottom);

                        // Taken after the move so the next delta is measured from this event.
                        lastRawX = (int) event.getRawX();
                        lastRawY = (int) event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        sendQueue.offer(buildDragJson(0x3, 0x0, 0x1f, // 31
                                xDirection, yDirection, xIncrement, yIncrement));
                        break;
                    }
                }
                // Returning false lets the button's own touch handling run as well.
                return false;
            }
        });

        touchShapeLayout = (LinearLayout) findViewById(R.id.touchShap);
        ViewTreeObserver vto = touchShapeLayout.getViewTreeObserver();
        // Re-reads the area size before every draw so clamping follows layout changes; returning
        // true lets the draw proceed.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                containerHeight = touchShapeLayout.getHeight();
                containerWidth = touchShapeLayout.getWidth();

                return true;
            }
        });

        // Touch area acts as a trackpad: drags send treaty-2 moves, a quick tap sends a treaty-1
        // click.
        touchShapeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        // E.g. a move from x 50.0 to 53.6 truncates 3.6 to 3, giving xIncrement 15
                        // and xDirection 3.
                        xIncrement = Math.abs((int) (event.getX() - lastTouchX)) * 0x5;
                        if ((event.getX() - lastTouchX) > 0) {
                            xDirection = 0x3;
                        } else {
                            xDirection = 0x2;
                        }

                        yIncrement = Math.abs((int) (event.getY() - lastTouchY)) * 0x5;
                        if ((event.getY() - lastTouchY) > 0) {
                            yDirection = 0x1;
                        } else {
                            yDirection = 0x0;
                        }

                        lastTouchX = event.getX();
                        lastTouchY = event.getY();

                        String content = buildMouseJson(0x2, 0x0, xDirection, yDirection, xIncrement, yIncrement);
                        sendQueue.offer(content);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        long currentTime = System.currentTimeMillis();

                        Log.i("###SensorDemoActivity###", "up - down:" + (currentTime - touchDownTime));
                        // A press lasting 300 ms or more counts as a hold and sends no click.
                        if ((currentTime - touchDownTime) >= 0x12C) {
                            return true;
                        }

                        String content = buildMouseJson(0x1, 0x0, xDirection, yDirection, xIncrement, yIncrement);
                        sendQueue.offer(content);
                        break;
                    }

                    case MotionEvent.ACTION_DOWN: {
                        touchDownTime = System.currentTimeMillis();

                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        break;
                    }
                }

                // Consuming every event keeps the MOVE and UP events of the gesture coming to this
                // listener.
                return true;
            }
        });

        slipButton = (Button) findViewById(R.id.slipBtn);
        dragButton = (Button) findViewById(R.id.dragBtn);

        slipButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Set on every event so gyroscope moves during this hold carry treaty 2 even after
                // the drag button set 3.
                treatyType = 0x2; // 2
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        touchDownTime = System.currentTimeMillis();
                        // Enables gyroscope moves for as long as the finger stays down.
                        slipping = true;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        slipping = false;

                        long currentTime = System.currentTimeMillis();
                        if ((currentTime - touchDownTime) >= 0x12C) { // 300ms
                            return true;
                        }

                        // A short press becomes a click with treaty 1 and mouse_type 1, carrying
                        // the last direction and increments.
                        sendQueue.offer(buildMouseJson(0x1, 0x1, xDirection, yDirection, xIncrement, yIncrement));
                        break;
                    }
                    // Cancel is handled like release so slipping does not stay true after the
                    // gesture ends.
                    case MotionEvent.ACTION_CANCEL: {
                        slipping = false;

                        long currentTime = System.currentTimeMillis();
                        if ((currentTime - touchDownTime) >= 0x12C) { // 300ms
                            return true;
                        }

                        sendQueue.offer(buildMouseJson(0x1, 0x1, xDirection, yDirection, xIncrement, yIncrement));
                        break;
                    }
                }
                return true;
            }
        });

        dragButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Gyroscope moves during this hold carry treaty 3, framed by the drag start and
                // end messages below.
                treatyType = 0x3;
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        slipping = true;

                        sendQueue.offer(buildDragJson(0x3, 0x1, 0x1e, // 30
                                xDirection, yDirection, xIncrement, yIncrement));
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        slipping = false;

                        sendQueue.offer(buildDragJson(0x3, 0x1, 0x1f, // 31
                                xDirection, yDirection, xIncrement, yIncrement));
                        break;
                    }
                }
                return true;
            }
        });

        // Daemon so the sender does not keep the VM from exiting.
        sendThread.setDaemon(true);
        sendThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The interrupt ends the sender loop at its next sleep.
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }

        // Closes the connection the sender opened, if one exists.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        socket = null;
    }

    @Override
    public void onPause() {
        // Unregistering while paused stops sensor callbacks, and with them gyroscope messages,
        // until onResume.
        sensorManager.unregisterListener(gyroscopeListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // registerListener returns false when the sensor cannot be used, e.g. a device with no
        // gyroscope; only an error is logged and the touch controls still work.
        boolean accelSupported = sensorManager.registerListener(gyroscopeListener, sensorManager.
                        getDefaultSensor(sensorType),
                SensorManager.SENSOR_DELAY_NORMAL);

        if (!accelSupported) {
            Log.e("###SensorDemoActivity###", "init GYROSCOPE error !!!!");
        }
    }

}
