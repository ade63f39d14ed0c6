/*
 * Builds the matching form object from one description map: it reads the content type, constructs
 * the corresponding subclass, then hands it the shared data provider. A frame receives the factory
 * itself, so nested descriptions are built depth first through repeated calls to create.
 */
package com.epson.lwprint.sdk.formdata;

import com.epson.lwprint.sdk.LWPrintDataProvider;

import java.util.Map;

public class ObjectDataFactory {
    /**
     * The provider is shared with every object this factory builds, including the children built
     * inside frames.
     */
    private LWPrintDataProvider mDataProvider;

    public ObjectDataFactory(LWPrintDataProvider dataProvider) {
        this.mDataProvider = dataProvider;
    }

    /**
     * Returns null when objectInfo has no known LWContentType. Frames pass this factory on so that
     * they can build their children recursively.
     */
    public ObjectData create(Map<String, Object> objectInfo, Map<String, Object> contextInfo) {
        ObjectData objectData = null;
        // The cast requires the stored type to be a String or absent. Any other type throws
        // ClassCastException before the null check is reached.
        ObjectData.ContentType contentType = Utils.getEnumValue(ObjectData.ContentType.class, (String) objectInfo.get(ObjectDataConstants.LWContentType));
        if (contentType == null) {
            return null;
        }
        switch (contentType) {
            case Frame:
                // A frame's children are created inside this constructor call, so each child gets
                // its provider in its own create call, before the frame gets its own.
                objectData = new ObjectDataFrame(objectInfo, contextInfo, this);
                break;
            case String:
                objectData = new ObjectDataString(objectInfo, contextInfo);
                break;
            case Image:
                objectData = new ObjectDataImage(objectInfo, contextInfo);
                break;
            case QRCode:
                objectData = new ObjectDataQRCode(objectInfo, contextInfo);
                break;
            case Barcode:
                objectData = new ObjectDataBarcode(objectInfo, contextInfo);
                break;
        }
        if (objectData != null) {
            // The provider is attached only after construction, so constructors cannot use it.
            objectData.setDataProvider(mDataProvider);
        }
        return objectData;
    }

}
