/*
 * Holds a view's pan centre, zoom scale, frame flag and background colour, and round-trips them
 * through a Parcel with a data version packed into the first int.
 */
package torvinor.cutout;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelio.util.FloatPoint;
import com.renmelio.util.ParcelReadable;

public class ViewTransform implements Parcelable, ParcelReadable
{
    public FloatPoint center = new FloatPoint(0.0f, 0.0f);
    public float scale = 1;
    public boolean showFrame = false;
    public int bkgColor = 0;

    public ViewTransform()
    {
    }

    protected ViewTransform(Parcel in)
    {
        readFromParcel(in);
    }

    public static final Creator<ViewTransform> CREATOR = new Creator<ViewTransform>()
    {
        @Override
        public ViewTransform createFromParcel(Parcel in)
        {
            return new ViewTransform(in);
        }

        @Override
        public ViewTransform[] newArray(int size)
        {
            return new ViewTransform[size];
        }
    };

    @Override
    public void readFromParcel(Parcel in)
    {
        // Bit 0 of the first int is the frame flag and the higher bits hold the data version.
        // Version 0 data has no colour int, so bkgColor falls back to 0.
        int flags = in.readInt();
        showFrame = (flags & 0x01) != 0;
        center.x = in.readFloat();
        center.y = in.readFloat();
        scale = in.readFloat();
        // read bkg color for data version >= 1
        bkgColor = 0;
        if ((flags >> 1) >= 1)
        {
            bkgColor = in.readInt();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        return "center=(" + center.x + "," + center.y + ") scale=" + scale + " bShowImageFrame=" + showFrame + " bkgColor=#" + Integer.toHexString(bkgColor);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        final int dataVersion = 1;
        // Example: version 1 with the frame shown gives (1 << 1) | 1 = 3, and without the frame it
        // gives 2. Since the version is 1, readFromParcel then reads the colour int.
        int df = (dataVersion << 1) | (showFrame ? 0x01 : 0);
        dest.writeInt(df);
        dest.writeFloat(center.x);
        dest.writeFloat(center.y);
        dest.writeFloat(scale);
        // write bkg color for data version >= 1
        dest.writeInt(bkgColor);
    }
}
