/*
 * Receives candidate points from the zxing reader during decoding and appends them to the
 * viewfinder's shared list while holding that list's lock.
 */
package app.capture;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.lornevan.source.tcds.ViewfinderView;

import java.util.List;

public final class ViewfinderResultPoints implements ResultPointCallback {

  public final ViewfinderView viewfinder;

  public ViewfinderResultPoints(ViewfinderView viewfinder) {
    this.viewfinder = viewfinder;
  }

  @Override
  public void foundPossibleResultPoint(ResultPoint point) {
    List<ResultPoint> objList = viewfinder.possibleResultPoints;
    synchronized (objList) {
      objList.add(point);
      int i = objList.size();
      // Keep only the latest points once more than 20 have gathered
      if (i > 20) {
        objList.subList(0, i - 10).clear();
      }
    }
  }

}
