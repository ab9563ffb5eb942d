package app.audio;

import android.content.Intent;
import android.util.Log;

import app.listener.ScreenDataListener;
import app.multi.MultiData;
import app.netutil.DataUtil;
import app.screen.ScreenData;

import com.lornevan.multidevice.sink.activity.ActivityScreenShow;
import com.lornevan.source.MainApplication;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ClientSocketThread
  extends Thread
{
  public int skippedFrames;
  public ScreenDataListener screenDataListener;
  public ClientSocketThread.ConsumeScreenDataThread consumeThread;
  public MainApplication app;
  public SocketChannel channel;
  public byte[] socketLock = new byte[] { 0 };
  public final byte[] placeholderLock = new byte[] { 0 };
  public BlockingQueue<ScreenData> screenDataQueue = new ArrayBlockingQueue(50);
  public boolean stopped = false;
  
  public ClientSocketThread(MainApplication paramMainApplication, SocketChannel paramSocketChannel)
  {
    this.app = paramMainApplication;
    this.channel = paramSocketChannel;
    setDaemon(true);
    setName("ThreadClientSocket");
  }
  
  public final void closeChannel()
  {
    synchronized (this.socketLock)
    {
      SocketChannel localSocketChannel = this.channel;
      if (localSocketChannel != null) {
        try
        {
          localSocketChannel.close();
          this.channel = null;
        }
        catch (IOException localIOException) {}
        finally
        {
          this.channel = null;
        }
      }
    }
  }
  
  public final MultiData readPacket(SocketChannel paramSocketChannel)
    throws IOException
  {
    MultiData localMultiData = new MultiData();
    ByteBuffer localByteBuffer = ByteBuffer.allocate(16);
    int j = 0;
    int i = 0;
    // 16-byte header
    while (i < 16)
    {
      i += paramSocketChannel.read(localByteBuffer);
      if (i < 0) {
        throw new EOFException("Header length less than zero.");
      }
    }
    localByteBuffer.rewind();
    try
    {
      localMultiData.readHeader(localByteBuffer);
    }
    catch (Exception localException)
    {
      throw new EOFException("protocol confusion!");
    }
    int k = localMultiData.dataLength;
    if (k > 0)
    {
      // the buffer grows with the bytes actually received, up to the announced length
      ByteBuffer localPayloadBuffer = ByteBuffer.allocate(Math.min(k, 65536));
      while (j < k)
      {
        if (!localPayloadBuffer.hasRemaining())
        {
          ByteBuffer localGrownBuffer = ByteBuffer.allocate((int)Math.min((long)k, localPayloadBuffer.capacity() * 2L));
          localPayloadBuffer.flip();
          localGrownBuffer.put(localPayloadBuffer);
          localPayloadBuffer = localGrownBuffer;
        }
        j += paramSocketChannel.read(localPayloadBuffer);
        if (j < 0) {
          throw new EOFException("Read data length of less than zero.");
        }
      }
      localPayloadBuffer.rewind();
      localMultiData.payload = localPayloadBuffer.array();
      localPayloadBuffer.clear();
    }
    return localMultiData;
  }
  
  @Override
  public void run()
  {
    Intent localIntent = new Intent(this.app, ActivityScreenShow.class);
    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.app.startActivity(localIntent);
    this.consumeThread = new ClientSocketThread.ConsumeScreenDataThread("ConsumeScreenDataThread");
    this.consumeThread.start();
    while (!this.stopped)
    {
      try
      {
        MultiData localMultiData = readPacket(this.channel);
        int i = localMultiData.command;
        String str;
        if (i != 89)
        {
          if (i != 92)
          {
            if (i != 94) {
              continue;
            }
            if (DataUtil.readInt(new ByteArrayInputStream(localMultiData.payload)) == 0)
            {
              AudioPlayerManager localAudioPlayerManager = AudioPlayerManager.getInstance(this.app);
              synchronized (localAudioPlayerManager)
              {
                AudioPlayerManager.AudioServerThread localSocketServer = localAudioPlayerManager.serverThread;
                if (localSocketServer != null)
                {
                  Log.i("MultiAudioPlayer", "stopSocketServer()");
                  localSocketServer.stopped = true;
                  localSocketServer.stopServer();
                  localAudioPlayerManager.serverThread = null;
                }
              }
              continue;
            }
            AudioPlayerManager.getInstance(this.app).startServer();
            continue;
          }
          ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(localMultiData.payload);
          i = DataUtil.readInt(localByteArrayInputStream);
          str = DataUtil.readString(localByteArrayInputStream);
          int j = DataUtil.readInt(localByteArrayInputStream);
          ScreenDataListener localScreenDataListener = this.screenDataListener;
          if (localScreenDataListener != null)
          {
            ((ActivityScreenShow)localScreenDataListener).onShowWatermark(i, str, j);
            continue;
          }
          Log.w("ThreadMultiDeviceClientSocket", "screenDataInterface is null.");
          continue;
        }
        ScreenData localScreenData = new ScreenData(localMultiData);
        i = localScreenData.frameType;
        if (i != 1)
        {
          if (i != 2)
          {
            i = this.skippedFrames;
            if (i <= 180)
            {
              this.skippedFrames = (i + 1);
            }
            else
            {
              this.skippedFrames = 0;
              str = "Screen Data: " + localScreenData;
              Log.i("ThreadMultiDeviceClientSocket", str);
            }
          }
          else
          {
            ConnectionManager.getInstance(null).configFrame = localScreenData;
            str = "BUFFER_FLAG_CODEC_CONFIG: " + localScreenData;
            Log.i("ThreadMultiDeviceClientSocket", str);
          }
        }
        else
        {
          ConnectionManager.getInstance(null).keyFrame = localScreenData;
          str = "BUFFER_FLAG_KEY_FRAME: " + localScreenData;
          Log.i("ThreadMultiDeviceClientSocket", str);
        }
        this.screenDataQueue.put(localScreenData);
      }
      catch (Exception localException)
      {
        Log.e("ThreadMultiDeviceClientSocket", "read socketChannel:", localException);
        break;
      }
    }
    closeChannel();
    ClientSocketThread.ConsumeScreenDataThread localConsumeThread = this.consumeThread;
    localConsumeThread.stopped = true;
    localConsumeThread.interrupt();
    ScreenDataListener localScreenDataListener = this.screenDataListener;
    if (localScreenDataListener != null)
    {
      ActivityScreenShow localActivityScreenShow = (ActivityScreenShow)localScreenDataListener;
      Log.w("ActivityScreenShow", "disconnect()");
      localActivityScreenShow.releaseDecoder();
      localActivityScreenShow.handler.sendEmptyMessage(4);
    }
  }
  
  public class ConsumeScreenDataThread
    extends Thread
  {
    public boolean stopped = false;
    
    public ConsumeScreenDataThread(String paramString)
    {
      setName(paramString);
      setDaemon(true);
    }
    
    @Override
    public void run()
    {
      Log.w("ThreadMultiDeviceClientSocket", "Thread of ConsumeScreenDataThread run.");
      while (!this.stopped) {
        try
        {
          ScreenData localScreenData = screenDataQueue.take();
          ScreenDataListener localScreenDataListener = screenDataListener;
          if (localScreenDataListener != null)
          {
            ((ActivityScreenShow)localScreenDataListener).decodeFrame(localScreenData);
            continue;
          }
          Log.w("ThreadMultiDeviceClientSocket", "mMultiDeviceScreenDataInterface is null.");
        }
        catch (Exception localException)
        {
          Log.e("ThreadMultiDeviceClientSocket", "Consume screen data:", localException);
        }
      }
      Log.w("ThreadMultiDeviceClientSocket", "Thread of ConsumeScreenDataThread exit.");
    }
  }
}
