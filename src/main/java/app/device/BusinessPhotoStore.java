/*
 * Caches business photos by business ID, storing a version string next to each photo.
 */
package app.device;

import com.lanmenix.entity.BusinessPhoto;

class BusinessPhotoStore {
    static String loadPhoto(String businessId) {
        BusinessPhoto businessPhoto = DatabaseHolder.getBusinessPhotoDao().load(businessId);
        return businessPhoto == null ? null : businessPhoto.getPhoto();
    }

    /**
     * Returns -1 when no row exists; otherwise it parses the stored version text, which must be
     * numeric.
     */
    static int loadPhotoVersion(String businessId) {
        BusinessPhoto businessPhoto = DatabaseHolder.getBusinessPhotoDao().load(businessId);
        return businessPhoto == null ? -1 : Integer.parseInt(businessPhoto.getPhotoVersion());
    }

    static void savePhoto(String businessId, String photo, String photoVersion) {
        BusinessPhoto businessPhoto = new BusinessPhoto(businessId, photo, photoVersion);
        DatabaseHolder.getBusinessPhotoDao().insertOrReplace(businessPhoto);
    }
}
