/*
 * Stand-in for the tagging service: one per endpoint hvc.tagging.<name>.url in the settings, its
 * data in the file hvc.tagging.<name>.data, read when first reached and written on each change.
 */
package com.vmware.cis.tagging.server;

import com.vmware.cis.tagging.Batch;
import com.vmware.cis.tagging.Category;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.Tag;
import com.vmware.cis.tagging.TagModel;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.cis.tagging.sessions.SessionManager;
import com.vmware.hvc.setup.ServiceUtil;
import com.vmware.vapi.core.SecurityContext;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthenticated;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class TaggingServer {
   private static final List<String> HEADER = Arrays.asList(
         "# Tagging service data, one item a line, fields separated by |:",
         "# category|<id>|<name>|<description>|<SINGLE or MULTIPLE>|<associable types, comma-separated>|<used by, comma-separated>",
         "# tag|<id>|<category id>|<name>|<description>|<used by, comma-separated>",
         "# A tag's category comes first. Blank lines and # lines are ignored.");

   /** The running services by data file. */
   private static final Map<String, TaggingServer> running = new HashMap<>();

   private final File file;
   private final Map<String, CategoryModel> categories = new LinkedHashMap<>();
   private final Map<String, TagModel> tags = new LinkedHashMap<>();
   private final Set<String> sessions = new HashSet<>();
   private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

   private TaggingServer(File file) {
      this.file = file;
      services.put(Category.class, new Categories());
      services.put(Tag.class, new Tags());
      services.put(Batch.class, new Batches());
      load();
   }

   /** The service at the URL, started on first use; fails when none is set up there. */
   public static synchronized TaggingServer at(String url) {
      File file = dataFile(url);
      String path = file.getAbsolutePath();
      TaggingServer server = running.get(path);
      if (server == null) {
         server = new TaggingServer(file);
         running.put(path, server);
      }
      return server;
   }

   /** Forgets every running service: the next call starts a fresh one that knows no sessions. */
   public static synchronized void restartAll() {
      running.clear();
   }

   /** The data file of the endpoint with this URL, hosts set to localhost. */
   private static File dataFile(String url) {
      Properties settings = ServiceUtil.settings();
      String found = null;
      for (String key : settings.stringPropertyNames()) {
         if (key.matches("hvc\\.tagging\\..+\\.url")
               && onLocalhost(settings.getProperty(key).trim()).equals(onLocalhost(url))) {
            found = key;
         }
      }
      if (found == null) {
         throw new IllegalArgumentException("No tagging service at " + url);
      }
      String dataKey = found.replaceAll("url$", "data");
      File file = ServiceUtil.settingsFile(dataKey);
      if (file == null) {
         throw new IllegalStateException("Setting " + dataKey + " is missing");
      }
      return file;
   }

   private static String onLocalhost(String url) {
      try {
         URI u = new URI(url);
         return new URI(u.getScheme(), u.getUserInfo(), "localhost", u.getPort(), u.getPath(),
               u.getQuery(), u.getFragment()).toString();
      } catch (Exception e) {
         return url;
      }
   }

   /** Runs a stub's call: login needs a SAML context, every other call an open session. */
   public synchronized Object call(Class<?> service, Method method, Object[] args,
         SecurityContext context) throws Throwable {
      if (service == SessionManager.class && method.getName().equals("login")) {
         if (context == null || context.getSamlToken() == null) {
            throw new Unauthenticated("Login needs a SAML token");
         }
         String id = UUID.randomUUID().toString();
         sessions.add(id);
         return id.toCharArray();
      }
      char[] id = context == null ? null : context.getSessionId();
      if (id == null || !sessions.contains(new String(id))) {
         throw new Unauthenticated("No open session");
      }
      if (service == SessionManager.class) {
         sessions.remove(new String(id));
         return null;
      }
      try {
         Object result = method.invoke(services.get(service), args);
         if (method.getName().matches("create|update|delete")) {
            save();
         }
         return result;
      } catch (InvocationTargetException e) {
         throw e.getCause();
      }
   }

   private void load() {
      try {
         List<String> lines = file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
         for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            try {
               if (line.isEmpty() || line.startsWith("#")) {
                  continue;
               }
               Object model = parse(line);
               if (model instanceof CategoryModel) {
                  CategoryModel c = (CategoryModel) model;
                  categories.put(c.getId(), c);
               } else if (model instanceof TagModel) {
                  TagModel t = (TagModel) model;
                  find(categories, t.getCategoryId());
                  tags.put(t.getId(), t);
               }
            } catch (RuntimeException e) {
               throw new IllegalStateException(file + " line " + (i + 1) + ": " + e.getMessage());
            }
         }
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   private void save() throws IOException {
      List<String> lines = new ArrayList<>(HEADER);
      for (CategoryModel c : categories.values()) {
         lines.add(line(c));
      }
      for (TagModel t : tags.values()) {
         lines.add(line(t));
      }
      Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
      Files.write(file.toPath(), lines);
   }

   private static String line(Object model) {
      if (model instanceof CategoryModel) {
         CategoryModel c = (CategoryModel) model;
         return String.join("|", "category", c.getId(), c.getName(), c.getDescription(),
               String.valueOf(c.getCardinality()), join(c.getAssociableTypes()), join(c.getUsedBy()));
      }
      TagModel t = (TagModel) model;
      return String.join("|", "tag", t.getId(), t.getCategoryId(), t.getName(), t.getDescription(),
            join(t.getUsedBy()));
   }

   private static String join(Set<String> set) {
      return set == null ? "" : String.join(",", set);
   }

   private static Object parse(String line) {
      String[] f = line.split("\\|", -1);
      for (int i = 0; i < f.length; i++) {
         f[i] = f[i].trim();
      }
      if (f[0].equals("category") && f.length == 7) {
         CategoryModel c = new CategoryModel();
         c.setId(f[1]);
         c.setName(f[2]);
         c.setDescription(f[3]);
         c.setCardinality(CategoryModel.Cardinality.valueOf(f[4].toUpperCase()));
         c.setAssociableTypes(set(f[5]));
         c.setUsedBy(set(f[6]));
         return c;
      }
      if (f[0].equals("tag") && f.length == 6) {
         TagModel t = new TagModel();
         t.setId(f[1]);
         t.setCategoryId(f[2]);
         t.setName(f[3]);
         t.setDescription(f[4]);
         t.setUsedBy(set(f[5]));
         return t;
      }
      throw new IllegalArgumentException("not a category or tag line: " + line);
   }

   private static Set<String> set(String field) {
      Set<String> set = new LinkedHashSet<String>();
      for (String value : field.split(",")) {
         String trimmed = value.trim();
         if (!trimmed.isEmpty()) {
            set.add(trimmed);
         }
      }
      return set;
   }

   /** A copy through the line format; refuses a model that a line cannot hold. */
   @SuppressWarnings("unchecked")
   private static <T> T copy(T model) {
      Object back = null;
      try {
         back = parse(line(model));
      } catch (RuntimeException e) {
         // A line that does not parse back leaves back null, and the check below refuses it.
      }
      if (!model.equals(back)) {
         throw new InvalidArgument("Cannot keep in the data file: " + model);
      }
      return (T) back;
   }

   private static <T> T find(Map<String, T> map, String id) {
      T model = map.get(id);
      if (model == null) {
         throw new NotFound("Unknown id " + id);
      }
      return model;
   }

   /** Copies of the models with these ids, in their order, skipping unknown ids. */
   private static <T> List<T> pick(Map<String, T> map, Collection<String> ids) {
      List<T> models = new ArrayList<T>();
      for (String id : ids) {
         if (map.containsKey(id)) {
            models.add(copy(map.get(id)));
         }
      }
      return models;
   }

   private String newId(String id, String kind) {
      if (id == null || id.isEmpty()) {
         return "urn:vmomi:" + kind + ":" + UUID.randomUUID() + ":GLOBAL";
      }
      if (categories.containsKey(id) || tags.containsKey(id)) {
         throw new AlreadyExists("Id " + id + " exists");
      }
      return id;
   }

   private static <T> T or(T value, T old) {
      return value == null ? old : value;
   }

   private class Categories implements Category {
      public List<String> list() {
         return new ArrayList<>(categories.keySet());
      }

      public CategoryModel get(String id) {
         return copy(find(categories, id));
      }

      public String create(CategoryTypes.CreateSpec spec) {
         CategoryModel c = new CategoryModel();
         // Only an id already in use is refused here. The real tagging service also answers
         // AlreadyExists when a category with the spec's name already exists, and this code never
         // compares names.
         c.setId(newId(spec.getCategoryId(), "InventoryServiceCategory"));
         c.setDescription("");
         c.setAssociableTypes(Collections.<String>emptySet());
         c.setUsedBy(Collections.<String>emptySet());
         return apply(c, spec).getId();
      }

      public void update(String id, CategoryTypes.UpdateSpec spec) {
         // Any cardinality and any set of associable types are accepted here. The real service
         // lets cardinality change only from SINGLE to MULTIPLE and lets the associable types only
         // grow.
         apply(copy(find(categories, id)), spec);
      }

      /** Sets the spec's non-null fields on the model and stores a copy of it. */
      private CategoryModel apply(CategoryModel c, CategoryTypes.UpdateSpec spec) {
         c.setName(or(spec.getName(), c.getName()));
         c.setDescription(or(spec.getDescription(), c.getDescription()));
         c.setCardinality(or(spec.getCardinality(), c.getCardinality()));
         c.setAssociableTypes(or(spec.getAssociableTypes(), c.getAssociableTypes()));
         categories.put(c.getId(), copy(c));
         return c;
      }

      public void delete(String id) {
         find(categories, id);
         categories.remove(id);
         for (Iterator<TagModel> it = tags.values().iterator(); it.hasNext();) {
            if (it.next().getCategoryId().equals(id)) {
               it.remove();
            }
         }
      }
   }

   private class Tags implements Tag {
      public List<String> list() {
         return new ArrayList<>(tags.keySet());
      }

      public TagModel get(String id) {
         return copy(find(tags, id));
      }

      /** The category must exist, else NotFound. */
      public String create(TagTypes.CreateSpec spec) {
         find(categories, spec.getCategoryId());
         TagModel t = new TagModel();
         // Only a reused id is refused. The real service also answers AlreadyExists for a tag
         // whose name is already used in the same category, which this code lets through.
         t.setId(newId(spec.getTagId(), "InventoryServiceTag"));
         t.setCategoryId(spec.getCategoryId());
         t.setDescription("");
         t.setUsedBy(Collections.<String>emptySet());
         return apply(t, spec).getId();
      }

      public void update(String id, TagTypes.UpdateSpec spec) {
         apply(copy(find(tags, id)), spec);
      }

      private TagModel apply(TagModel t, TagTypes.UpdateSpec spec) {
         t.setName(or(spec.getName(), t.getName()));
         t.setDescription(or(spec.getDescription(), t.getDescription()));
         tags.put(t.getId(), copy(t));
         return t;
      }

      public void delete(String id) {
         find(tags, id);
         tags.remove(id);
      }
   }

   private class Batches implements Batch {
      public List<CategoryModel> getCategories(List<String> ids) {
         return pick(categories, ids);
      }

      public List<TagModel> getTags(List<String> ids) {
         return pick(tags, ids);
      }

      public List<CategoryModel> getAllCategories() {
         return pick(categories, categories.keySet());
      }

      public List<TagModel> getAllTags() {
         return pick(tags, tags.keySet());
      }
   }
}
