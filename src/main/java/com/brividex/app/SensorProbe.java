/*
 * Reports which motion and orientation sensors the device exposes, chooses a heading strategy from
 * them, and returns both as JSON with a readable note. It only checks for default sensors and
 * registers no listeners. A failure is recorded under error, keeping fields already added.
 */
package com.brividex.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONObject;

/** orientation/compass capability. never faked: if unavailable we say so. */
public final class SensorProbe {

  private SensorProbe() {}

  public static JSONObject capabilities(Context ctx) {
    JSONObject o = new JSONObject();
    try {
      SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
      // A null SensorManager leaves every sensor null, so all flags are false and the strategy is
      // UNAVAILABLE.
      Sensor rotation = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
      Sensor gameRot = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
      Sensor accel = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      Sensor mag = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
      Sensor gyro = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

      o.put("rotationVector", rotation != null);
      o.put("gameRotationVector", gameRot != null);
      o.put("accelerometer", accel != null);
      o.put("magnetometer", mag != null);
      o.put("gyroscope", gyro != null);

      String strategy;
      // Priority: rotation vector, then accelerometer plus magnetometer fusion, then game rotation
      // vector. The gyroscope never changes the choice; a device with only an accelerometer and
      // gyroscope gets UNAVAILABLE.
      if (rotation != null) strategy = "ROTATION_VECTOR";
      else if (accel != null && mag != null) strategy = "ACCEL_MAG_FUSION";
      else if (gameRot != null) strategy = "GAME_ROTATION_VECTOR_NO_NORTH";
      else strategy = "UNAVAILABLE";
      o.put("strategy", strategy);
      // Both fusion and rotation-vector strategies share the true-north note; only the last two
      // strategies get their own wording.
      o.put("note", "UNAVAILABLE".equals(strategy)
          ? "no compass heading on this device: show qibla by map/static bearing only"
          : "GAME_ROTATION_VECTOR_NO_NORTH".equals(strategy)
              ? "relative rotation only: cannot show a true bearing"
              : "true-north heading available");
    } catch (Exception e) {
      try { o.put("error", e.toString()); } catch (Exception ignored) {}
    }
    return o;
  }
}
