// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration (no registry serves Paper): YAML load/save on SnakeYAML 2, keeping comments.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.CollectionNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration in YAML. Loading composes a node tree (comments on) and turns mappings into
 * sections; block comments above a key and the inline comment after its value are kept per key,
 * comments after the last key as a footer. Saving builds a node tree back: block style,
 * 2-space indentation, keys in insertion order, plain scalars unless quoting is needed.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());
    private static final int MAX_DEPTH = 200;

    private final NodeConstructor constructor;
    private final SectionRepresenter representer;
    private final Yaml yaml;
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private List<String> footer = Collections.emptyList();

    public YamlConfiguration() {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(true);
        // Unlike Bukkit, which also lifts SnakeYAML's code point limit, this stub keeps
        // SnakeYAML's default limit, so a very large document fails to load here.
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setProcessComments(true);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setIndicatorIndent(2);
        dumperOptions.setIndentWithIndicator(true);
        dumperOptions.setSplitLines(false);
        dumperOptions.setWidth(Integer.MAX_VALUE);
        constructor = new NodeConstructor(loaderOptions);
        representer = new SectionRepresenter(dumperOptions);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    /** Loads a file; errors are logged and give an empty configuration (a missing file silently). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException e) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Loads from a reader; errors are logged and give an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** How this configuration is saved: copied defaults, header. */
    public YamlConfigurationOptions options() {
        return options;
    }

    /** The comment lines after the last key (null entries are blank lines); never null. */
    public List<String> getFooter() {
        return footer;
    }

    public void setFooter(@Nullable List<String> lines) {
        footer = lines == null || lines.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(lines));
    }

    // -- loading --

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node node;
        try {
            node = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (node != null && !(node instanceof MappingNode)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        map.clear();
        footer = Collections.emptyList();
        if (node == null) {
            return;
        }
        MappingNode root = (MappingNode) node;
        try {
            read(root, this, 0);
        } catch (YAMLException | ClassCastException e) {
            map.clear();
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        // Unlike Bukkit, which takes the comment block at the top of the file as the header, this
        // stub never reads a header on load. Those comments stay as block comments of the first
        // key.
        setFooter(fromCommentLines(root.getEndComments()));
    }

    private void read(MappingNode node, ConfigurationSection section, int depth) {
        if (depth > MAX_DEPTH) {
            throw new YAMLException("Sections nested deeper than " + MAX_DEPTH + " (a recursive alias?)");
        }
        constructor.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = real(tuple.getValueNode());
            String key = String.valueOf(constructor.construct(keyNode));
            if (valueNode instanceof MappingNode mapping) {
                read(mapping, section.createSection(key), depth + 1);
            } else {
                section.set(key, constructor.construct(valueNode));
            }
            section.setComments(key, fromCommentLines(keyNode.getBlockComments()));
            // a block collection has its inline comment on the key node; a scalar or a flow
            // collection on the value node
            List<String> inline = new ArrayList<>(fromCommentLines(keyNode.getInLineComments()));
            inline.addAll(fromCommentLines(valueNode.getInLineComments()));
            section.setInlineComments(key, inline);
        }
    }

    private static Node real(Node node) {
        Node n = node;
        while (n instanceof AnchorNode anchor) {
            n = anchor.getRealNode();
        }
        return n;
    }

    /** Comment text without the "#" and one following space; blank lines become null. */
    private static List<String> fromCommentLines(@Nullable List<CommentLine> lines) {
        if (lines == null || lines.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>(lines.size());
        for (CommentLine line : lines) {
            if (line.getCommentType() == CommentType.BLANK_LINE) {
                out.add(null);
            } else {
                String v = line.getValue();
                out.add(v.startsWith(" ") ? v.substring(1) : v);
            }
        }
        return out;
    }

    // -- saving --

    @Override
    public String saveToString() {
        if (options.copyDefaults && defaults != null) {
            for (Map.Entry<String, Object> e : defaults.getValues(true).entrySet()) {
                if (!(e.getValue() instanceof ConfigurationSection) && !isSet(e.getKey())) {
                    set(e.getKey(), e.getValue());
                }
            }
        }
        MappingNode root = write(this);
        root.setEndComments(toCommentLines(footer, CommentType.BLOCK));
        StringWriter out = new StringWriter();
        yaml.serialize(root, out);
        String text = out.toString();
        StringBuilder header = new StringBuilder();
        if (options.header != null) {
            for (String line : options.header.split("\n", -1)) {
                header.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            header.append('\n');
        }
        return header + (text.equals("{}\n") ? "" : tidyComments(text));
    }

    /**
     * Gives every comment line the indentation of the key it stands above and empties blank
     * lines. (SnakeYAML's emitter indents a comment line after a blank line twice and leaves
     * spaces on blank lines in nested sections.) Safe because multi-line strings are written
     * double-quoted, so every line of the output is a key, a list item, a comment or blank.
     */
    private static String tidyComments(String text) {
        String[] lines = text.split("\n", -1);
        fixListsAfterInlineComments(lines);
        int indent = 0;
        for (int i = lines.length - 1; i >= 0; i--) {
            String trimmed = lines[i].stripLeading();
            if (trimmed.isBlank()) {
                lines[i] = "";
            } else if (trimmed.startsWith("#")) {
                lines[i] = " ".repeat(indent) + trimmed;
            } else {
                indent = lines[i].length() - trimmed.length();
            }
        }
        return String.join("\n", lines);
    }

    private MappingNode write(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            String key = e.getKey();
            Node keyNode = representer.represent(key);
            Node valueNode = e.getValue() instanceof ConfigurationSection child
                    ? write(child) : representer.represent(e.getValue());
            keyNode.setBlockComments(toCommentLines(section.getComments(key), CommentType.BLOCK));
            List<CommentLine> inline = toCommentLines(section.getInlineComments(key), CommentType.IN_LINE);
            if (valueNode instanceof CollectionNode<?> collection && collection.getValue().isEmpty()) {
                // written as {} or [], which takes an inline comment after it
                collection.setFlowStyle(DumperOptions.FlowStyle.FLOW);
                valueNode.setInLineComments(inline);
            } else if (valueNode instanceof ScalarNode) {
                valueNode.setInLineComments(inline);
            } else {
                keyNode.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /**
     * SnakeYAML indents a block list two columns further when its key carries an inline comment
     * ({@code key: # comment}); this moves such a list back to where it is without the comment.
     */
    private static void fixListsAfterInlineComments(String[] lines) {
        for (int i = 0; i + 1 < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.stripLeading();
            int comment = line.indexOf(": #");
            if (comment < 0 || trimmed.startsWith("#") || trimmed.startsWith("- ")) {
                continue;
            }
            int indent = line.length() - trimmed.length();
            String next = lines[i + 1].stripLeading();
            int nextIndent = lines[i + 1].length() - next.length();
            int shift = nextIndent - (indent + 2);
            if (shift <= 0 || !(next.startsWith("- ") || next.equals("-"))) {
                continue;
            }
            for (int k = i + 1; k < lines.length; k++) {
                String l = lines[k];
                int lIndent = l.length() - l.stripLeading().length();
                if (l.isBlank() || lIndent < nextIndent) {
                    break;
                }
                lines[k] = l.substring(shift);
            }
        }
    }

    private static List<CommentLine> toCommentLines(List<String> comments, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        for (String comment : comments) {
            if (comment == null) {
                out.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
                continue;
            }
            for (String line : comment.split("\n", -1)) {
                out.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
            }
        }
        return out;
    }

    /** Gives the protected node construction of {@link SafeConstructor} to the loader. */
    private static final class NodeConstructor extends SafeConstructor {
        NodeConstructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    /**
     * Represents sections (for example inside lists) as plain mappings, and strings spanning
     * several lines double-quoted so that each string stays on one output line.
     */
    private static final class SectionRepresenter extends Representer {
        SectionRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSection.class,
                    data -> representData(((ConfigurationSection) data).getValues(false)));
            Represent strings = representers.get(String.class);
            representers.put(String.class, data -> {
                String s = data.toString();
                return s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0
                        || s.indexOf('\u0085') >= 0 || s.indexOf('\u2028') >= 0 || s.indexOf('\u2029') >= 0
                        ? representScalar(Tag.STR, s, DumperOptions.ScalarStyle.DOUBLE_QUOTED)
                        : strings.representData(data);
            });
        }
    }
}
