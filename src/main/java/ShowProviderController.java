/*
 * Keeps the list of show providers and fills it on construction. For each class in factoryClasses
 * it calls the static getInstance(ShowProviderController) by reflection and adds each returned
 * provider whose identity is not yet present. addProvider and removeProvider change the list and
 * post "ProvidersChanged". Loading the class also tries to load a native library from the
 * application bundle.
 */
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.torvatro.util.Debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ShowProviderController
{
    private List providers = new Vector(5);

    /**
     * Classes that are not ProviderFactory subtypes are logged and skipped.
     */
    private Class[] factoryClasses = { FileProviderFactory.class, CalypsoFactory.class };

    public ShowProviderController()
    {
        refresh();
    }

    public void notifyThatProvidersChanged()
    {
        NSNotificationCenter.defaultCenter().postNotification(new NSNotification("ProvidersChanged", this));
    }

    public synchronized void addProvider(ShowProvider p)
    {
        if (!providers.contains(p)) {
            providers.add(p);
        }
        // Posted even when p was already in the list.
        notifyThatProvidersChanged();
    }

    public synchronized void removeProvider(ShowProvider p)
    {
        providers.remove(p);
        notifyThatProvidersChanged();
    }

    public synchronized void refresh()
    {
        for (int i = 0; i < factoryClasses.length; i++)
            try {
                Class c = factoryClasses[i];
                if ((c != null) && (ProviderFactory.class.isAssignableFrom(c))) {
                    Method m = c.getMethod("getInstance", new Class[] { ShowProviderController.class });
                    ProviderFactory pf = (ProviderFactory)m.invoke(null, new Object[] { this });
                    List pvs = pf.getProviders();
                    for (int j = 0; j < pvs.size(); j++) {
                        ShowProvider newProvider = (ShowProvider)pvs.get(j);
                        int k;
                        // Finds the first provider with the same identity. k equals the list size
                        // only when none matches; with 3 providers and no match, k ends at 3 and
                        // the new one is appended.
                        for (k = 0; (k < providers.size()) && (!((ShowProvider)providers.get(k)).getIdentity().equals(newProvider.getIdentity())); k++);
                        if (k == providers.size())
                            providers.add(newProvider);
                    }
                } else {
                    Debug.println(1, "Passed on class " + factoryClasses[i]);
                }
            } catch (InvocationTargetException e) {
                // getCause gives the exception thrown inside getInstance itself.
                Debug.println(1, "ShowProviderController.refresh: InvocationTargetException", e.getCause());
                e.printStackTrace();
            } catch (Exception e) {
                Debug.println(1, "ShowProviderController.refresh: Cound not instantiate " + factoryClasses[i], e);
            }
    }

    public Collection getProviders()
    {
        // Returns the live list, not a copy.
        return providers;
    }

    public NSArray getProvidersAsArray()
    {
        NSMutableArray result;
        synchronized (providers) {
            Iterator i = providers.iterator();
            result = new NSMutableArray();

            while (i.hasNext()) {
                Object o = i.next();
                if (o == null)
                    Debug.println(2, "ShowProviderController.getProvidersAsArray: null provider!");
                result.addObject(o);
            }
        }

        return result;
    }

    /**
     * Runs once when the class loads. A missing library is only logged, and the class still loads.
     */
    static
    {
        try {
            NSBundle bundle = NSBundle.mainBundle();
            String lib = bundle.resourcePath() + "/Java/" + "libTiVoTransfer" + ".jnilib";
            Debug.println(1, "Locating library libTiVoTransfer.jnilib" + lib);
            System.load(lib);
        } catch (UnsatisfiedLinkError e) {
            Debug.println(1, "Could not load the libTiVo.jnilib at: " + e.getMessage());
        }

    }
}
