/*
 * Stores auction listings, claims (an item's bytes held for an owner), refunds owed to players and
 * sale records in the SQL tables ja_listings, ja_claims, ja_refunds and ja_transactions. Each
 * public method hands its JDBC work to db.supply and returns a CompletableFuture. A listing goes
 * ACTIVE to RESERVED to SOLD, or ACTIVE to CANCELLED or EXPIRED; a RESERVED listing can go back to
 * ACTIVE or on to EXPIRED. Every status UPDATE repeats the expected old status in its WHERE, and
 * an update count other than 1 is read as "someone else changed the row first". Multi-step changes
 * run on the one tx connection given by Database.transaction: they read the row with
 * selectListing, run a guarded UPDATE, then write claims and refunds through insertClaim and
 * insertRefund.
 */
package me.fennoto.justauction.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justauction.model.Claim;
import me.fennoto.justauction.model.ClaimReason;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.model.ListingKind;
import me.fennoto.justauction.model.ListingStatus;
import me.fennoto.justauction.model.Page;
import me.fennoto.justauction.model.Refund;
import me.fennoto.justauction.model.Sort;
import me.fennoto.justauction.model.Transaction;

import org.jspecify.annotations.Nullable;

/** {@link ListingStore} backed by SQL. */
public final class SqlListingStore implements ListingStore {

    /**
     * Column set shared by every listing SELECT. mapListing reads these columns by name, so a new
     * Listing field must be added both here and there. search_text and reserved_at are written by
     * this class but are not listed here, so they never reach a Listing.
     */
    private static final String LISTING_COLUMNS =
            "id, seller, seller_name, item, material, amount, price, status, buyer, stage, "
                    + "created_at, expires_at, kind, buyout, bid, bidder, bidder_name, bid_count";

    /**
     * Source of connections; every method passes it a lambda that receives a Connection.
     */
    private final Database db;

    public SqlListingStore(Database db) {
        this.db = db;
    }

    /**
     * Counts the seller's ACTIVE and RESERVED listings and returns empty without inserting when
     * the count reaches maxActive. For example, with maxActive 5, four open listings allow the
     * insert and five refuse it. The new row always starts ACTIVE with stage 0, no buyer or bid,
     * and bid_count 0. The returned Listing is built from those same values rather than read back
     * from the table.
     */
    @Override
    public CompletableFuture<Optional<Listing>> insert(NewListing n, int maxActive) {
        return db.supply(c -> Database.transaction(c, tx -> {
            try (PreparedStatement ps = tx.prepareStatement(
                    "SELECT COUNT(*) FROM ja_listings WHERE seller = ? AND status IN ('ACTIVE', 'RESERVED')")) {
                ps.setString(1, n.seller().toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT(*) always yields exactly one row, so the result of next() is not
                    // checked.
                    rs.next();
                    if (rs.getInt(1) >= maxActive) {
                        return Optional.empty();
                    }
                }
            }
            long id;
            try (PreparedStatement ps = tx.prepareStatement(
                    "INSERT INTO ja_listings (seller, seller_name, item, material, amount, search_text, price, "
                            + "status, stage, created_at, expires_at, kind, buyout) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, 'ACTIVE', 0, ?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, n.seller().toString());
                ps.setString(2, n.sellerName());
                ps.setBytes(3, n.item());
                ps.setString(4, n.material());
                ps.setInt(5, n.amount());
                // search_text is lowercased with Locale.ROOT and cut to 1000 characters. browse
                // lowercases the search words the same way, so matching ignores case whatever the
                // default locale is.
                ps.setString(6, truncate(n.searchText().toLowerCase(Locale.ROOT), 1000));
                ps.setLong(7, n.price());
                ps.setLong(8, n.createdAt());
                ps.setLong(9, n.expiresAt());
                ps.setString(10, n.kind().name());
                // setObject lets a null buyout be stored as SQL NULL, which a primitive setLong
                // could not do.
                ps.setObject(11, n.buyout());
                ps.executeUpdate();
                // The id comes from the driver's generated keys; generatedKey throws if none are
                // returned.
                id = generatedKey(ps);
            }
            return Optional.of(new Listing(id, n.seller(), n.sellerName(), n.item(), n.material(), n.amount(),
                    n.price(), ListingStatus.ACTIVE, null, 0, n.createdAt(), n.expiresAt(),
                    n.kind(), n.buyout(), null, null, null, 0));
        }));
    }

    @Override
    public CompletableFuture<Optional<Listing>> get(long id) {
        // Empty when no row has this id.
        return db.supply(c -> Optional.ofNullable(selectListing(c, id)));
    }

    /**
     * Returns one page of ACTIVE, unexpired listings together with the total number of rows that
     * match the same filters. The WHERE text and its args are built once and used by both queries,
     * so the count and the page always agree.
     */
    @Override
    public CompletableFuture<Page<Listing>> browse(@Nullable String search, @Nullable UUID seller,
            Sort sort, long now, int offset, int limit) {
        return db.supply(c -> {
            StringBuilder where = new StringBuilder(" WHERE status = 'ACTIVE' AND expires_at > ?");
            List<Object> args = new ArrayList<>();
            args.add(now);
            if (seller != null) {
                where.append(" AND seller = ?");
                args.add(seller.toString());
            }
            if (search != null && !search.isBlank()) {
                // Each whitespace-separated word adds its own LIKE, and the words are ANDed. A
                // search for "diamond sword" matches only rows whose search_text contains both
                // words, anywhere and in any order.
                for (String word : search.toLowerCase(Locale.ROOT).strip().split("\\s+")) {
                    where.append(" AND search_text LIKE ? ESCAPE '!'");
                    // '!' is the ESCAPE character, so it is doubled first; after that the escapes
                    // added for % and _ are not doubled again. For example, "50%_off" becomes
                    // "%50!%!_off%" and "a!b" becomes "%a!!b%".
                    args.add("%" + word.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%");
                }
            }

            int total;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT COUNT(*) FROM ja_listings" + where)) {
                bind(ps, args);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    total = rs.getInt(1);
                }
            }

            List<Listing> items = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT " + LISTING_COLUMNS + " FROM ja_listings" + where
                            + " ORDER BY " + sort.orderBy() + " LIMIT ? OFFSET ?")) {
                // The list is copied so that args stays as it is. limit and offset are then
                // appended in the same order as their placeholders.
                List<Object> all = new ArrayList<>(args);
                all.add(limit);
                all.add(offset);
                bind(ps, all);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        items.add(mapListing(rs));
                    }
                }
            }
            // total counts every match, while items holds only the requested window. For example,
            // total 45 with offset 40 and limit 10 gives 5 items.
            return new Page<>(items, total);
        });
    }

    /**
     * Lists only ACTIVE listings, not RESERVED ones. There is no expires_at filter, so listings
     * past their time but not yet expired are included. Soonest expiry comes first, and id breaks
     * ties.
     */
    @Override
    public CompletableFuture<List<Listing>> activeOf(UUID seller) {
        return db.supply(c -> {
            List<Listing> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT " + LISTING_COLUMNS + " FROM ja_listings WHERE seller = ? AND status = 'ACTIVE' "
                            + "ORDER BY expires_at ASC, id ASC")) {
                ps.setString(1, seller.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(mapListing(rs));
                    }
                }
            }
            return out;
        });
    }

    /**
     * One conditional UPDATE claims a FIXED listing for the buyer. It refuses rows that are not
     * ACTIVE, are auctions, have expired, or belong to the buyer. It returns true only when this
     * call changed the row, so when two buyers race only one gets true. reserved_at is set here
     * and later read by reservedBefore.
     */
    @Override
    public CompletableFuture<Boolean> reserve(long id, UUID buyer, long now) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE ja_listings SET status = 'RESERVED', buyer = ?, stage = 0, reserved_at = ? "
                            + "WHERE id = ? AND status = 'ACTIVE' AND kind = 'FIXED' AND expires_at > ? AND seller <> ?")) {
                ps.setString(1, buyer.toString());
                ps.setLong(2, now);
                ps.setLong(3, id);
                ps.setLong(4, now);
                ps.setString(5, buyer.toString());
                return ps.executeUpdate() == 1;
            }
        });
    }

    /**
     * Affects only RESERVED rows. Returns false if the reservation was reverted, completed or
     * aborted in the meantime.
     */
    @Override
    public CompletableFuture<Boolean> setStage(long id, int stage) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE ja_listings SET stage = ? WHERE id = ? AND status = 'RESERVED'")) {
                ps.setInt(1, stage);
                ps.setLong(2, id);
                return ps.executeUpdate() == 1;
            }
        });
    }

    /**
     * Puts a RESERVED row back to ACTIVE and clears buyer, stage and reserved_at. expires_at is
     * left as it was, so a row whose time ran out during the reservation comes back already due,
     * for expireDue or, if a bidder is set, for dueAuctions.
     */
    @Override
    public CompletableFuture<Boolean> revert(long id) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE ja_listings SET status = 'ACTIVE', buyer = NULL, stage = 0, reserved_at = NULL "
                            + "WHERE id = ? AND status = 'RESERVED'")) {
                ps.setLong(1, id);
                return ps.executeUpdate() == 1;
            }
        });
    }

    /**
     * Finishes a reservation held by this buyer. It marks the row SOLD, writes a ja_transactions
     * row, and gives the buyer a PURCHASE claim holding the item. It returns that claim's id, or
     * empty if the row is missing, is not RESERVED, or is held by a different buyer.
     */
    @Override
    public CompletableFuture<Optional<Long>> complete(long id, UUID buyer, String buyerName, long fee, long now) {
        return db.supply(c -> Database.transaction(c, tx -> {
            Listing l = selectListing(tx, id);
            if (l == null || l.status() != ListingStatus.RESERVED || !buyer.equals(l.buyer())) {
                return Optional.empty();
            }
            // The UPDATE repeats the status and buyer checks. If the row changed after
            // selectListing, no row is updated and no sale record or claim is written.
            try (PreparedStatement ps = tx.prepareStatement(
                    "UPDATE ja_listings SET status = 'SOLD' WHERE id = ? AND status = 'RESERVED' AND buyer = ?")) {
                ps.setLong(1, id);
                ps.setString(2, buyer.toString());
                if (ps.executeUpdate() != 1) {
                    return Optional.empty();
                }
            }
            try (PreparedStatement ps = tx.prepareStatement(
                    "INSERT INTO ja_transactions (listing_id, seller, seller_name, buyer, buyer_name, material, "
                            + "amount, price, fee, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setLong(1, id);
                ps.setString(2, l.seller().toString());
                ps.setString(3, l.sellerName());
                ps.setString(4, buyer.toString());
                ps.setString(5, buyerName);
                ps.setString(6, l.material());
                ps.setInt(7, l.amount());
                // The price recorded is l.finalPrice(), not the listing's price column; the fee is
                // stored exactly as passed in.
                ps.setLong(8, l.finalPrice());
                ps.setLong(9, fee);
                ps.setLong(10, now);
                ps.executeUpdate();
            }
            return Optional.of(insertClaim(tx, buyer, l.item(), l.material(), l.amount(), ClaimReason.PURCHASE, now));
        }));
    }

    /**
     * Runs its checks in this order and reports the first that fails: row missing, not ACTIVE,
     * caller is not the seller, listing has a bidder. Admin skips the owner and bidder checks, so
     * a null actor is accepted only for admins. On success the seller gets a claim with the
     * caller's reason, and a current high bidder gets a refund of their bid.
     */
    @Override
    public CompletableFuture<CancelOutcome> cancel(long id, @Nullable UUID actor, boolean admin, ClaimReason reason) {
        return db.supply(c -> Database.transaction(c, tx -> {
            Listing l = selectListing(tx, id);
            if (l == null) {
                return new CancelOutcome(null, CancelFailure.NOT_FOUND);
            }
            if (l.status() != ListingStatus.ACTIVE) {
                return new CancelOutcome(null, CancelFailure.NOT_ACTIVE);
            }
            if (!admin && !l.seller().equals(actor)) {
                return new CancelOutcome(null, CancelFailure.NOT_OWNER);
            }
            if (!admin && l.bidder() != null) {
                return new CancelOutcome(null, CancelFailure.HAS_BIDS);
            }
            try (PreparedStatement ps = tx.prepareStatement(
                    "UPDATE ja_listings SET status = 'CANCELLED' WHERE id = ? AND status = 'ACTIVE'")) {
                ps.setLong(1, id);
                if (ps.executeUpdate() != 1) {
                    return new CancelOutcome(null, CancelFailure.NOT_ACTIVE);
                }
            }
            // The method takes no now parameter, so claim and refund times come from the system
            // clock here.
            long now = System.currentTimeMillis();
            long claim = insertClaim(tx, l.seller(), l.item(), l.material(), l.amount(), reason, now);
            // 0 is returned in place of a refund id when there was no bidder.
            long refund = l.bidder() == null ? 0 : insertRefund(tx, l.bidder(), l.bid(), l.id(), now);
            return new CancelOutcome(new Cancelled(l, claim, refund), null);
        }));
    }

    /**
     * Selects bidless ACTIVE listings whose expires_at has passed, oldest first and at most limit
     * per call, so repeated calls work through a backlog. Auctions with a bidder are left for
     * dueAuctions and reserveWinner. Each selected row becomes EXPIRED, and its seller gets an
     * EXPIRED claim.
     */
    @Override
    public CompletableFuture<List<Expired>> expireDue(long now, int limit) {
        return db.supply(c -> Database.transaction(c, tx -> {
            List<Listing> due = new ArrayList<>();
            try (PreparedStatement ps = tx.prepareStatement(
                    "SELECT " + LISTING_COLUMNS + " FROM ja_listings WHERE status = 'ACTIVE' AND bidder IS NULL "
                            + "AND expires_at <= ? ORDER BY expires_at LIMIT ?")) {
                ps.setLong(1, now);
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        due.add(mapListing(rs));
                    }
                }
            }
            List<Expired> out = new ArrayList<>();
            for (Listing l : due) {
                try (PreparedStatement ps = tx.prepareStatement(
                        "UPDATE ja_listings SET status = 'EXPIRED' WHERE id = ? AND status = 'ACTIVE' AND bidder IS NULL")) {
                    ps.setLong(1, l.id());
                    // The row changed after the select, for example it received a bid or was
                    // cancelled. It is skipped with no claim and is left out of the result.
                    if (ps.executeUpdate() != 1) {
                        continue;
                    }
                }
                long claim = insertClaim(tx, l.seller(), l.item(), l.material(), l.amount(), ClaimReason.EXPIRED, now);
                out.add(new Expired(l.seller(), claim, l));
            }
            return out;
        }));
    }

    /**
     * Uses bid_count as an optimistic check. The caller passes the count it saw; if another bid
     * landed first, the counts differ and the bid is rejected. The method also rejects rows that
     * are missing, not ACTIVE, not auctions, expired, or owned by the bidder.
     */
    @Override
    public CompletableFuture<BidOutcome> bid(long id, UUID bidder, String bidderName, long amount,
            int expectedBidCount, long now, long snipeWindowMs, boolean endNow) {
        return db.supply(c -> Database.transaction(c, tx -> {
            Listing l = selectListing(tx, id);
            if (l == null || l.status() != ListingStatus.ACTIVE || !l.isAuction()
                    || l.expiresAt() <= now || l.bidCount() != expectedBidCount
                    || l.seller().equals(bidder)) {
                return BidOutcome.rejected();
            }
            long expiresAt = l.expiresAt();
            // endNow sets the end to now, so the next dueAuctions call with a time at or after now
            // picks the auction up.
            if (endNow) {
                expiresAt = now; // End the auction right away.
            } else if (snipeWindowMs > 0 && expiresAt - now < snipeWindowMs) {
                expiresAt = now + snipeWindowMs;
            }
            try (PreparedStatement ps = tx.prepareStatement(
                    "UPDATE ja_listings SET bid = ?, bidder = ?, bidder_name = ?, "
                            + "bid_count = bid_count + 1, expires_at = ? "
                            + "WHERE id = ? AND status = 'ACTIVE' AND kind = 'AUCTION' "
                            + "AND bid_count = ? AND expires_at > ?")) {
                ps.setLong(1, amount);
                ps.setString(2, bidder.toString());
                ps.setString(3, bidderName);
                ps.setLong(4, expiresAt);
                ps.setLong(5, id);
                ps.setInt(6, expectedBidCount);
                ps.setLong(7, now);
                if (ps.executeUpdate() != 1) {
                    return BidOutcome.rejected();
                }
            }
            // The previous top bidder is refunded their own bid. The outcome carries that bidder,
            // their amount (0 if there was none) and the new end time.
            long refund = l.bidder() == null ? 0 : insertRefund(tx, l.bidder(), l.bid(), id, now);
            return new BidOutcome(true, refund, l.bidder(), l.bid() == null ? 0 : l.bid(), expiresAt);
        }));
    }

    /**
     * Read-only. Lists ended auctions that have a bidder, oldest end first; the caller then calls
     * reserveWinner for each.
     */
    @Override
    public CompletableFuture<List<Listing>> dueAuctions(long now, int limit) {
        return db.supply(c -> {
            List<Listing> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT " + LISTING_COLUMNS + " FROM ja_listings WHERE status = 'ACTIVE' AND kind = 'AUCTION' "
                            + "AND bidder IS NOT NULL AND expires_at <= ? ORDER BY expires_at LIMIT ?")) {
                ps.setLong(1, now);
                ps.setInt(2, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(mapListing(rs));
                    }
                }
            }
            return out;
        });
    }

    /**
     * Turns an ended auction into RESERVED, copying bidder into buyer inside the SQL. stage is set
     * to 1 here, while reserve uses 0. It returns false if the row is already reserved or a later
     * bid pushed expires_at beyond now.
     */
    @Override
    public CompletableFuture<Boolean> reserveWinner(long id, long now) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE ja_listings SET status = 'RESERVED', buyer = bidder, stage = 1, reserved_at = ? "
                            + "WHERE id = ? AND status = 'ACTIVE' AND kind = 'AUCTION' AND bidder IS NOT NULL "
                            + "AND expires_at <= ?")) {
                ps.setLong(1, now);
                ps.setLong(2, id);
                ps.setLong(3, now);
                return ps.executeUpdate() == 1;
            }
        });
    }

    /**
     * Ends a reservation without a sale. The row goes from RESERVED to EXPIRED and the seller gets
     * the item back as an EXPIRED claim. Returns empty if the row is missing or not RESERVED.
     */
    @Override
    public CompletableFuture<Optional<Long>> abortSale(long id, long now) {
        return db.supply(c -> Database.transaction(c, tx -> {
            Listing l = selectListing(tx, id);
            if (l == null || l.status() != ListingStatus.RESERVED) {
                return Optional.empty();
            }
            try (PreparedStatement ps = tx.prepareStatement(
                    "UPDATE ja_listings SET status = 'EXPIRED' WHERE id = ? AND status = 'RESERVED'")) {
                ps.setLong(1, id);
                if (ps.executeUpdate() != 1) {
                    return Optional.empty();
                }
            }
            return Optional.of(insertClaim(tx, l.seller(), l.item(), l.material(), l.amount(), ClaimReason.EXPIRED, now));
        }));
    }

    /**
     * Returns every refund created at or before the cutoff, in id order and with no limit. Rows
     * remain until deleteRefund removes them.
     */
    @Override
    public CompletableFuture<List<Refund>> refundsBefore(long createdBefore) {
        return db.supply(c -> {
            List<Refund> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, player, amount, listing_id, created_at FROM ja_refunds "
                            + "WHERE created_at <= ? ORDER BY id")) {
                ps.setLong(1, createdBefore);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new Refund(rs.getLong(1), UUID.fromString(rs.getString(2)),
                                rs.getLong(3), rs.getLong(4), rs.getLong(5)));
                    }
                }
            }
            return out;
        });
    }

    /**
     * True only when this call removed the row; deleting the same id a second time returns false.
     */
    @Override
    public CompletableFuture<Boolean> deleteRefund(long id) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM ja_refunds WHERE id = ?")) {
                ps.setLong(1, id);
                return ps.executeUpdate() == 1;
            }
        });
    }

    /**
     * Reservations made at or before the cutoff. Rows with a null reserved_at are always included.
     */
    @Override
    public CompletableFuture<List<Listing>> reservedBefore(long reservedAt) {
        return db.supply(c -> {
            List<Listing> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT " + LISTING_COLUMNS + " FROM ja_listings WHERE status = 'RESERVED' "
                            + "AND (reserved_at IS NULL OR reserved_at <= ?)")) {
                ps.setLong(1, reservedAt);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(mapListing(rs));
                    }
                }
            }
            return out;
        });
    }

    /**
     * Oldest claim first, by id.
     */
    @Override
    public CompletableFuture<List<Claim>> claims(UUID owner) {
        return db.supply(c -> {
            List<Claim> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, owner, item, material, amount, reason, created_at FROM ja_claims "
                            + "WHERE owner = ? ORDER BY id ASC")) {
                ps.setString(1, owner.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(mapClaim(rs));
                    }
                }
            }
            return out;
        });
    }

    @Override
    public CompletableFuture<Integer> claimCount(UUID owner) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM ja_claims WHERE owner = ?")) {
                ps.setString(1, owner.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getInt(1);
                }
            }
        });
    }

    /**
     * Runs on its own connection outside any transaction and returns the new claim id.
     */
    @Override
    public CompletableFuture<Long> addClaim(UUID owner, byte[] item, String material, int amount,
            ClaimReason reason, long now) {
        return db.supply(c -> insertClaim(c, owner, item, material, amount, reason, now));
    }

    /**
     * Reads the claim and then deletes it, with the same owner filter on both. The claim is
     * returned only if this call's DELETE removed the row, so two takes of the same claim can
     * never both return it.
     */
    @Override
    public CompletableFuture<Optional<Claim>> takeClaim(long id, UUID owner) {
        return db.supply(c -> Database.transaction(c, tx -> {
            Claim claim = null;
            try (PreparedStatement ps = tx.prepareStatement(
                    "SELECT id, owner, item, material, amount, reason, created_at FROM ja_claims "
                            + "WHERE id = ? AND owner = ?")) {
                ps.setLong(1, id);
                ps.setString(2, owner.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        claim = mapClaim(rs);
                    }
                }
            }
            if (claim == null) {
                return Optional.empty();
            }
            try (PreparedStatement ps = tx.prepareStatement("DELETE FROM ja_claims WHERE id = ? AND owner = ?")) {
                ps.setLong(1, id);
                ps.setString(2, owner.toString());
                if (ps.executeUpdate() != 1) {
                    return Optional.empty();
                }
            }
            return Optional.of(claim);
        }));
    }

    /**
     * Deletes claims strictly older than the cutoff and returns how many were removed.
     */
    @Override
    public CompletableFuture<Integer> purgeClaims(long olderThan) {
        return db.supply(c -> {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM ja_claims WHERE created_at < ?")) {
                ps.setLong(1, olderThan);
                return ps.executeUpdate();
            }
        });
    }

    /**
     * Sales where the player was either seller or buyer, newest first, with id breaking ties, up
     * to limit.
     */
    @Override
    public CompletableFuture<List<Transaction>> history(UUID player, int limit) {
        return db.supply(c -> {
            List<Transaction> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, listing_id, seller, seller_name, buyer, buyer_name, material, amount, "
                            + "price, fee, created_at FROM ja_transactions "
                            + "WHERE seller = ? OR buyer = ? ORDER BY created_at DESC, id DESC LIMIT ?")) {
                ps.setString(1, player.toString());
                ps.setString(2, player.toString());
                ps.setInt(3, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(new Transaction(rs.getLong(1), rs.getLong(2),
                                UUID.fromString(rs.getString(3)), rs.getString(4),
                                UUID.fromString(rs.getString(5)), rs.getString(6),
                                rs.getString(7), rs.getInt(8), rs.getLong(9),
                                rs.getLong(10), rs.getLong(11)));
                    }
                }
            }
            return out;
        });
    }

    /**
     * Takes a Connection so it can run inside the caller's transaction. Returns null when no row
     * has this id.
     */
    private static @Nullable Listing selectListing(Connection c, long id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + LISTING_COLUMNS + " FROM ja_listings WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapListing(rs) : null;
            }
        }
    }

    /**
     * Writes on the given connection so it joins the caller's transaction. reason is stored by
     * enum name, which mapClaim reads back with valueOf.
     */
    private static long insertClaim(Connection c, UUID owner, byte[] item, String material, int amount,
            ClaimReason reason, long now) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO ja_claims (owner, item, material, amount, reason, created_at) VALUES (?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, owner.toString());
            ps.setBytes(2, item);
            ps.setString(3, material);
            ps.setInt(4, amount);
            ps.setString(5, reason.name());
            ps.setLong(6, now);
            ps.executeUpdate();
            return generatedKey(ps);
        }
    }

    /**
     * Like insertClaim, it writes on the caller's connection and returns the generated id.
     */
    private static long insertRefund(Connection c, UUID player, long amount, long listingId, long now)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO ja_refunds (player, amount, listing_id, created_at) VALUES (?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, player.toString());
            ps.setLong(2, amount);
            ps.setLong(3, listingId);
            ps.setLong(4, now);
            ps.executeUpdate();
            return generatedKey(ps);
        }
    }

    /**
     * Returns the first column of the first generated-key row and throws if the driver returns
     * none, so callers never get a made-up id.
     */
    private static long generatedKey(PreparedStatement ps) throws SQLException {
        try (ResultSet keys = ps.getGeneratedKeys()) {
            if (!keys.next()) {
                throw new SQLException("no generated key");
            }
            return keys.getLong(1);
        }
    }

    private static Listing mapListing(ResultSet rs) throws SQLException {
        String buyer = rs.getString("buyer");
        String bidder = rs.getString("bidder");
        // getLong returns 0 for SQL NULL, so wasNull must be checked right after each call. This
        // is what tells "no bid" apart from a bid of 0, and the same goes for buyout.
        long bid = rs.getLong("bid");
        boolean hasBid = !rs.wasNull();
        long buyout = rs.getLong("buyout");
        boolean hasBuyout = !rs.wasNull();
        return new Listing(
                rs.getLong("id"),
                UUID.fromString(rs.getString("seller")),
                rs.getString("seller_name"),
                rs.getBytes("item"),
                rs.getString("material"),
                rs.getInt("amount"),
                rs.getLong("price"),
                ListingStatus.valueOf(rs.getString("status")),
                buyer == null ? null : UUID.fromString(buyer),
                rs.getInt("stage"),
                rs.getLong("created_at"),
                rs.getLong("expires_at"),
                ListingKind.valueOf(rs.getString("kind")),
                hasBuyout ? buyout : null,
                hasBid ? bid : null,
                bidder == null ? null : UUID.fromString(bidder),
                rs.getString("bidder_name"),
                rs.getInt("bid_count"));
    }

    /**
     * Reads reason with valueOf, so it must match a ClaimReason name as written by insertClaim.
     */
    private static Claim mapClaim(ResultSet rs) throws SQLException {
        return new Claim(
                rs.getLong("id"),
                UUID.fromString(rs.getString("owner")),
                rs.getBytes("item"),
                rs.getString("material"),
                rs.getInt("amount"),
                ClaimReason.valueOf(rs.getString("reason")),
                rs.getLong("created_at"));
    }

    /**
     * JDBC placeholders start at 1, so list index i binds to i + 1. setObject binds Long, String
     * and Integer values as their own types.
     */
    private static void bind(PreparedStatement ps, List<Object> args) throws SQLException {
        for (int i = 0; i < args.size(); i++) {
            ps.setObject(i + 1, args.get(i));
        }
    }

    /**
     * Keeps the first max characters; for example, a 1200-character string is cut to its first
     * 1000.
     */
    private static String truncate(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }
}
