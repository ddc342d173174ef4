/*
 * Loads one service by the id passed in the launching intent and fills a details screen with its
 * name, description, response status and image. onCreate reads the id and calls LoadContent, which
 * posts a services-get request through RequestTask. onRequestCompleted then parses the XML reply
 * and writes the first service element into the views.
 */
package com.welvazo.thaiilertu.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.LoadImageTask;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.common.Validator;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ServiceDetails extends BaseActivity implements AsyncActivity {
    SharedPreferences preferences;
    /**
     * Read from the "serviceId" intent extra. If there are no extras it stays null, and string
     * concatenation puts the text null into the request filter.
     */
    String serviceId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
        Validator.Validate(this, preferences);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            serviceId = extras.getString("serviceId");
        }

        LoadContent();
    }

    public void LoadContent() {
        // Builds a self-closing service element that carries only the id, for example <service
        // id="42"/>.
        String filter = "<service id=\"" + serviceId + "\"/>";
        String msg = Utils.genRequestBody("ilertu.user.services-get", preferences, filter);
        RequestTask task = new RequestTask();
        task.setListener(this);
        task.execute(Constants.URL_GET_REGISTERED_SERVICE, msg);
    }

    @Override
    public void onRequestCompleted(String results) {
        if (results != null) {
            DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                // never resolve external entities from the response
                builder.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document document = builder.parse(new InputSource(new StringReader(results)));
                NodeList nodes = document.getElementsByTagName("service");
                if (nodes.getLength() > 0) {
                    Element e = (Element) nodes.item(0);
                    // Each of name, desc, imageUrl and responseStatus must be present; if one is
                    // missing, item(0) is null, and the exception skips the remaining view updates
                    // through the catch below.
                    String name = e.getElementsByTagName("name").item(0).getTextContent();
                    String desc = e.getElementsByTagName("desc").item(0).getTextContent();
                    String imageUrl = e.getElementsByTagName("imageUrl").item(0).getTextContent();
                    String status = e.getElementsByTagName("responseStatus").item(0).getTextContent();

                    TextView txtViewName = (TextView) findViewById(R.id.servicedetails_txtViewName);
                    txtViewName.setText(name);
                    TextView txtViewDesc = (TextView) findViewById(R.id.servicedetails_txtViewDesc);
                    txtViewDesc.setText(desc);
                    // Maps the numeric status to a label: "0" is waiting, "1" is accepted, and any
                    // other value, including an empty one, is shown as rejected.
                    if (status.equals("0"))
                        status = getString(R.string.status_waiting);
                    else if (status.equals("1"))
                        status = getString(R.string.status_accepted);
                    else
                        status = getString(R.string.status_rejected);
                    TextView txtViewStatus = (TextView) findViewById(R.id.servicedetails_txtViewStatus);
                    txtViewStatus.setText(status);
                    ImageView serviceImage = (ImageView) findViewById(R.id.servicedetails_image);
                    // The image URL travels as the ImageView's tag, and the view itself is what
                    // gets passed to LoadImageTask.
                    serviceImage.setTag(imageUrl);
                    LoadImageTask loadImageTask = new LoadImageTask();
                    loadImageTask.execute(serviceImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_servicedetails;
    }

    @Override
    protected void setTitle() {
        RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
        Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
        mButton.setText(getString(R.string.back));
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen launched this one.
                finish();
            }
        });
    }

}
