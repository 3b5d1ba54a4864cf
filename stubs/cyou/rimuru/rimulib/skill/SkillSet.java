// Stand-in for rimulib's SkillSet (the maker's library, not available): registered sets of skills, each skill
// found by its set's id and its index in the set, and the index found from the skill.
package cyou.rimuru.rimulib.skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public record SkillSet(Identifier id, int color, boolean hidden, List<Skill> skills) {
    private static final List<SkillSet> SETS = new ArrayList<>();
    private static final Map<Skill, SkillSet> OWNERS = new HashMap<>();

    /** Registers a set that is not listed to players; a skill belongs to one set. */
    public static synchronized SkillSet registerHidden(Identifier id, int color, Skill... skills) {
        return register(new SkillSet(id, color, true, List.of(skills)));
    }

    /** The skill at the index in the set named by its id (with or without namespace), or null. */
    public static synchronized Skill byIndex(String set, int index) {
        for (SkillSet candidate : SETS) {
            if (set.equals(candidate.id.toString()) || set.equals(candidate.id.getPath())) {
                return index >= 0 && index < candidate.skills.size() ? candidate.skills.get(index) : null;
            }
        }
        return null;
    }

    /** The skill's index in its set, or -1 when it is in no registered set. */
    public static synchronized int indexOf(Skill skill) {
        SkillSet owner = OWNERS.get(skill);
        return owner == null ? -1 : owner.skills.indexOf(skill);
    }

    private static SkillSet register(SkillSet set) {
        for (SkillSet known : SETS) {
            if (known.id.equals(set.id)) {
                throw new IllegalStateException("skill set already registered: " + set.id);
            }
        }
        for (Skill skill : set.skills) {
            if (OWNERS.containsKey(skill)) {
                throw new IllegalStateException("skill already in a set: " + skill.id());
            }
        }
        SETS.add(set);
        set.skills.forEach(skill -> OWNERS.put(skill, set));
        return set;
    }
}
