package com.beldazo.zaq.camera;

import static com.beldazo.zaq.AppDriver.idle;
import static com.beldazo.zaq.AppDriver.mailFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ListView;

import com.beldazo.zaq.AppDriver;
import com.beldazo.zaq.MainActivity;
import com.beldazo.zaq.R;
import com.beldazo.zaq.data.ChatMessage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraMenuActivityTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUpHost();
    }

    @Test
    public void photoReachesTheAdminsChatAsAnImageAndAnotherTheMail() throws Exception {
        MainActivity main = AppDriver.openMain("marta", "marta123");
        main.findViewById(R.id.camera_button).performClick();
        CameraMenuActivity camera = AppDriver.next(main, CameraMenuActivity.class);

        takePhoto(camera, R.id.photo_chat_button, Activity.RESULT_OK);
        assertEquals("Foto enviada al chat", ShadowToast.getTextOfLatestToast());

        takePhoto(camera, R.id.photo_mail_button, Activity.RESULT_OK);
        assertEquals("Foto enviada por correo", ShadowToast.getTextOfLatestToast());
        try (var mails = Files.list(mailFolder.resolve("admin"))) {
            Path mail = mails.filter(file -> file.toString().endsWith("-de-marta.jpg")).findFirst().get();
            assertTrue(Files.size(mail) > 0);
        }
        ListView zaqs = AppDriver.openChat("admin", "admin123", "marta").findViewById(R.id.chat_list);
        ChatMessage photo = (ChatMessage) zaqs.getItemAtPosition(zaqs.getCount() - 1);
        assertEquals("marta", photo.getSender());
        assertTrue(photo.isImage());
    }

    @Test
    public void cancelledPhotoSendsNothingAndRefusedCallIsToasted() {
        AppDriver.openMain("ana", "ana123");
        Intent toOutsider = new Intent(RuntimeEnvironment.getApplication(), CameraMenuActivity.class)
                .putExtra("Destiny", "pedro");
        CameraMenuActivity camera = Robolectric.buildActivity(CameraMenuActivity.class, toOutsider).setup().get();

        takePhoto(camera, R.id.photo_mail_button, Activity.RESULT_CANCELED);
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(Files.exists(mailFolder.resolve("pedro")));

        takePhoto(camera, R.id.photo_mail_button, Activity.RESULT_OK);
        assertEquals("El usuario pedro no pertenece a su grupo", ShadowToast.getTextOfLatestToast());
    }

    /** Presses the button, then answers as the camera app with a photo in "data". */
    private static void takePhoto(CameraMenuActivity camera, int button, int result) {
        camera.findViewById(button).performClick();
        Intent request = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        shadowOf(camera).receiveResult(request, result, new Intent().putExtra("data", photo));
        idle();
    }
}
