package com.solravex.tesalocklibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Container for site information.
 */
public class SiteInfo implements Parcelable {
    private final Integer siteId;
    private final String logo;
    private String name;
    private String imageFile;
    private String address;
    private String description;
    private Integer type;
    private Date startDate;
    private Date endDate;

    private boolean active;

    /**
     * Fields are read in exactly the order writeToParcel writes them. A flag byte of 0 before
     * siteId, type and each date means null; otherwise an int, or a date's long, follows.
     */
    protected SiteInfo(Parcel in) {
        if (in.readByte() == 0) {
            siteId = null;
        } else {
            siteId = in.readInt();
        }
        logo = in.readString();
        name = in.readString();
        imageFile = in.readString();
        address = in.readString();
        description = in.readString();
        if (in.readByte() == 0) {
            type = null;
        } else {
            type = in.readInt();
        }
        active = in.readByte() != 0;
        startDate = (in.readByte() == 0) ? null : new Date(in.readLong());
        endDate = (in.readByte() == 0) ? null : new Date(in.readLong());
    }

    public static final Creator<SiteInfo> CREATOR = new Creator<SiteInfo>() {
        @Override
        public SiteInfo createFromParcel(Parcel in) {
            return new SiteInfo(in);
        }

        @Override
        public SiteInfo[] newArray(int size) {
            return new SiteInfo[size];
        }
    };

    public enum SiteType {
        HOTEL,
        SITE,
        UNKNOWN
    }

    /**
     * Loads an image file if present.
     *
     * @param context A context for resource access.
     * @param view    A view whose size determines the bitmap dimensions.
     * @return A Bitmap holding the image data if available, null otherwise.
     * @throws IOException
     */
    public Bitmap loadBitmap(Context context, View view) throws IOException {
        if (imageFile == null) {
            return null;
        }

        // The whole file is buffered in memory in 1024-byte chunks so it can be decoded in one
        // call.
        InputStream inputStream = context.openFileInput(imageFile);

        byte[] imageBuffer = new byte[1024];
        ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();

        int bytesRead;
        try {
            while ((bytesRead = inputStream.read(imageBuffer)) > 0) {
                imageOutput.write(imageBuffer, 0, bytesRead);
            }
        } finally {
            inputStream.close();
        }
        // Fallback dimensions when the view has not been laid out yet
        int maxWidth = 1362;
        int maxHeight = 250;


        // Only a laid-out view with both dimensions positive replaces the fallback bounds.
        if (view.getHeight() > 0 && view.getWidth() > 0) {
            maxWidth = view.getWidth();
            maxHeight = view.getHeight();
        }

        return TESALock.decodeBitmap(imageOutput.toByteArray(), maxWidth, maxHeight);
    }

    /**
     * Creates a site descriptor from a provided site.
     * @param site A valid site.
     */
    SiteInfo(Site site) {
        siteId = site.getLocalId();

        // An overridden name takes precedence over the site's own name.
        name = (site.getOverriddenName() == null) ? site.getSiteName() : site.getOverriddenName();

        // The header logo is used only once it has been loaded; otherwise loadBitmap returns null.
        imageFile = site.isHasLoadedHeaderLogo() ? site.getHeaderLogo() : null;
        type = site.getType();

        startDate = site.getStartDate();
        endDate = site.getEndDate();

        address = site.getUserName();
        description = site.getCardInfo();

        // Active only with a key and when now lies strictly between start and end. A missing start
        // or end leaves that side open. This is computed once here, so isActive does not follow
        // the clock afterwards.
        active = site.getTesaKey() != null && (getStartDate() == null || getStartDate().getTime() < new Date().getTime()) && (getEndDate() == null || getEndDate().getTime() > new Date().getTime());

        logo = site.getRemoteId();
    }

    Integer getSiteId() {
        return siteId;
    }

    /**
     * Tests whether this descriptor refers to a site with the provided id.
     * @param id A site id.
     * @return true if the ids match (i.e. this is the site with the provided id), false otherwise.
     */
    public boolean matchesSiteId(int id) {
        return siteId != null && siteId == id;
    }

    /**
     * Tests whether this descriptor refers to the same site as the provided descriptor.
     * @param other A different site descriptor.
     * @return true if both refer to the same site.
     */
    public boolean sameSiteAs(SiteInfo other) {
        // Descriptors without an id never match, not even each other.
        return siteId != null && other.siteId != null && siteId.equals(other.siteId);
    }

    public String getDescription() {
        return description;
    }

    public int getSiteIdValue() {
        return siteId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    /**
     * Raw codes map as 2 to SITE and 3 to HOTEL. Null, negative and any other value give UNKNOWN.
     */
    public SiteType getType() {
        if (type == null || type < 0) {
            return SiteType.UNKNOWN;
        } else if (type == 2) {
            return SiteType.SITE;
        } else if (type == 3) {
            return SiteType.HOTEL;
        }
        return SiteType.UNKNOWN;
    }

    public String getAddress() {
        return address;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor. Each nullable Integer and Date is preceded
        // by a presence byte.
        if (siteId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(siteId);
        }
        dest.writeString(logo);
        dest.writeString(name);
        dest.writeString(imageFile);
        dest.writeString(address);
        dest.writeString(description);
        if (type == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(type);
        }
        dest.writeByte((byte) (active ? 1 : 0));
        if (startDate == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(startDate.getTime());
        }
        if (endDate == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(endDate.getTime());
        }
    }
}
