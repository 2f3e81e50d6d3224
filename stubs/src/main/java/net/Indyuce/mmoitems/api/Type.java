// Stand-in for an MMOItems item type.
package net.Indyuce.mmoitems.api;

public record Type(String id) {
    public String getId() {
        return id;
    }
}
