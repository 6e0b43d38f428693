/* Stand-in for the Jenkins API: the one Jenkins, with its root folder, items, views, queue and root URL. */
package jenkins.model;

import hudson.model.Item;
import hudson.model.Queue;
import hudson.model.TopLevelItem;
import hudson.model.View;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Jenkins {
    private static volatile Jenkins instance;

    private final File root;
    private final List<TopLevelItem> items = new CopyOnWriteArrayList<>();
    private final List<View> views = new CopyOnWriteArrayList<>(List.of(new View("all", null)));
    private final Queue queue = new Queue();
    private volatile String rootUrl;

    public Jenkins(File root) {
        this.root = root;
        instance = this;
    }

    public static Jenkins get() {
        return instance;
    }

    public File getRootDir() {
        return root;
    }

    /** Null until the host sets it. */
    public String getRootUrl() {
        return rootUrl;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public Queue getQueue() {
        return queue;
    }

    public <T extends TopLevelItem> T putItem(T item) {
        items.add(item);
        return item;
    }

    public List<TopLevelItem> getItems() {
        return items;
    }

    public Item getItemByFullName(String fullName) {
        return getItemByFullName(fullName, Item.class);
    }

    /** The item of that name and type, or null when there is none or the caller may not read it. */
    public <T extends Item> T getItemByFullName(String fullName, Class<T> type) {
        return items.stream()
                .filter(item -> item.getFullName().equals(fullName) && type.isInstance(item) && item.hasPermission(Item.READ))
                .map(type::cast).findFirst().orElse(null);
    }

    public void addView(View view) {
        views.add(view);
    }

    public List<View> getViews() {
        return views;
    }

    public View getView(String name) {
        return views.stream().filter(view -> view.getViewName().equals(name)).findFirst().orElse(null);
    }
}
