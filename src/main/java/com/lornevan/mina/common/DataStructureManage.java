/*
 * Hands out ControlDataStructure instances through static lists that every caller shares.
 * getControlDataStructure takes the first recycled entry, or builds a new one and records it as
 * created. reUse removes a structure from all four lists, either at once or, when a write future
 * is given, through CleanDataThread.
 */
package com.lornevan.mina.common;

import com.lornevan.mina.thread.CleanDataThread;

import java.util.Vector;

import org.apache.mina.core.future.WriteFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataStructureManage {
	public static DataStructureManage INSTANCE=null;

	private static Logger log=LoggerFactory.getLogger(DataStructureManage.class);
	private final static int vQFactor = 0;

	private static volatile Vector<DataStructure> dsControlRecycle = new Vector<DataStructure>();
	private static volatile Vector<DataStructure> dsAllControlCreated = new Vector<DataStructure>();

	private static volatile Vector<DataStructure> dsScreenRecycle = new Vector<DataStructure>();
	private static volatile Vector<DataStructure> dsAllScreenCreated = new Vector<DataStructure>();

	static{
		// Runs once at class load: ten structures are obtained, and then each is passed to reUse.
		Vector<DataStructure> dss = new Vector<DataStructure>();
		for (int i = 0; i < 10; i++) {
			dss.add(getControlDataStructure());
		}
		for (DataStructure ds : dss) {
			reUse(ds);
		}
		dss.clear();
	}

	public void clean(){
		dsControlRecycle.clear();
		dsAllControlCreated.clear();

		dsScreenRecycle.clear();
		dsAllScreenCreated.clear();
	}

	public static void isWork(){
	}

	public static ControlDataStructure getControlDataStructure(){
		// return ds from pool, or create one
		ControlDataStructure ds = null;
		if (dsControlRecycle.size()>0) {
			ds = (ControlDataStructure) dsControlRecycle.remove(0);
		} else {
			ds = new ControlDataStructure();
			dsAllControlCreated.add(ds);
		}
		// These header fields are reset on every hand-out, whether the entry is recycled or new.
		ds.setMagic(ControlDataStructure.SYS_MAGIC);
		ds.setVersion(ControlDataStructure.SYS_VERSION);
		ds.setReserved((short)0);
		return ds;
	}

	public static void reUse(WriteFuture future, DataStructure ds){
		// With no future the structure is released now; otherwise it goes, with its future, to the
		// object from CleanDataThread.create().
		if(future == null){
			reUse(ds);
		}else{
			CleanDataThread.create().put(future, ds);
		}
	}

	public static void reUse(DataStructure ds) {
		// Vector.remove(Object) removes only the first equal entry, and an absent entry changes
		// nothing.
		dsControlRecycle.remove(ds);
		dsAllControlCreated.remove(ds);

		dsScreenRecycle.remove(ds);
		dsAllScreenCreated.remove(ds);
		isWork();
	}

}
