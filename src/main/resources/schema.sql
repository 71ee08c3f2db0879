CREATE TABLE IF NOT EXISTS ai_zindex_user (
    nid INT NOT NULL,
    did INT NOT NULL,
    weight DOUBLE,
    PRIMARY KEY (nid, did)
);

CREATE TABLE IF NOT EXISTS ai_zindex_dict (
    nid INT NOT NULL,
    did INT NOT NULL,
    PRIMARY KEY (nid, did)
);
