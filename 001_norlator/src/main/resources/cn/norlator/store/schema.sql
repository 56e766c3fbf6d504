-- Schema of the local student database, version 20 (PRAGMA user_version).
-- LocalDatabase applies this file once, when the database file is new.
-- Each repository owner keeps its tables in its own section below; edit only your section.
-- The whole file runs as one script inside the creating transaction.

-- == Section: LocalDatabase and preference repositories (helper-store-base) ==
CREATE TABLE app_metadata (
    key TEXT PRIMARY KEY,
    value TEXT,
    updated_at TEXT
);

-- One JSON value per product and preference name.
CREATE TABLE preferences (
    product TEXT NOT NULL,
    name TEXT NOT NULL,
    value TEXT NOT NULL,
    updated_at TEXT NOT NULL,
    PRIMARY KEY (product, name)
);
-- == End section: helper-store-base ==

-- == Section: StudentDataRepository (helper-store-data) ==
-- Instants are epoch nanoseconds, decimals plain text, dates ISO text.
CREATE TABLE courses (id TEXT PRIMARY KEY, institution_id TEXT, course_code TEXT, title TEXT);

-- plan names the planner that made the task (FIXED, ASSIGNMENT, CLASS_ROUTINE), null when saved directly.
CREATE TABLE student_tasks (
    id TEXT PRIMARY KEY, course_id TEXT, title TEXT NOT NULL, source_kind TEXT NOT NULL,
    estimated_minutes INTEGER NOT NULL, due_at INTEGER NOT NULL, risk_score INTEGER NOT NULL,
    requires_confirmation INTEGER NOT NULL, state TEXT NOT NULL, graded INTEGER NOT NULL, plan TEXT
);

-- A task is done while one of its completions is not undone. evidence_kind: NONE, FILE, RECEIPT, ELAPSED.
CREATE TABLE task_completions (
    id TEXT PRIMARY KEY, task_id TEXT NOT NULL, completed_at INTEGER NOT NULL, evidence_kind TEXT NOT NULL,
    evidence_asset_id TEXT, receipt_note TEXT, undone_at INTEGER
);
CREATE INDEX task_completions_task ON task_completions(task_id);

CREATE TABLE planned_blocks (
    id TEXT PRIMARY KEY, task_id TEXT NOT NULL, plan TEXT NOT NULL,
    planned_start INTEGER NOT NULL, planned_minutes INTEGER NOT NULL
);
CREATE INDEX planned_blocks_start ON planned_blocks(planned_start);

CREATE TABLE fixed_schedule (
    calendar_key TEXT NOT NULL, id TEXT NOT NULL, course_id TEXT, title TEXT NOT NULL,
    start_at INTEGER NOT NULL, end_at INTEGER NOT NULL, PRIMARY KEY (calendar_key, id)
);

CREATE TABLE daily_commitments (day TEXT PRIMARY KEY, task_id TEXT NOT NULL, committed_at INTEGER NOT NULL);

CREATE TABLE course_rule_versions (
    id TEXT PRIMARY KEY, course_id TEXT NOT NULL, institution_id TEXT, course_code TEXT,
    academic_year TEXT NOT NULL, valid_from TEXT NOT NULL, valid_to TEXT, source_version TEXT, credits TEXT,
    grading_policy TEXT, source_id TEXT, source_tier TEXT, source_hash TEXT, source_ref_version TEXT,
    source_locator TEXT, source_retrieved_at INTEGER, source_verified INTEGER
);

CREATE TABLE assessments (
    id TEXT PRIMARY KEY, rule_version_id TEXT NOT NULL, name TEXT NOT NULL, weight TEXT NOT NULL,
    required INTEGER NOT NULL
);

-- The source columns stay null for grades entered without an original.
CREATE TABLE grade_observations (
    id TEXT PRIMARY KEY, assessment_id TEXT NOT NULL, score TEXT NOT NULL, maximum TEXT NOT NULL,
    observed_at INTEGER NOT NULL, source_asset_id TEXT, source_sha256 TEXT, source_locator TEXT
);

-- assumptions and missing_assessments hold one entry per line.
CREATE TABLE risk_scenarios (
    id TEXT PRIMARY KEY, course_id TEXT NOT NULL, rule_version_id TEXT NOT NULL, known_weight TEXT NOT NULL,
    estimated_minimum TEXT NOT NULL, estimated_maximum TEXT NOT NULL, formula TEXT, assumptions TEXT NOT NULL,
    missing_assessments TEXT NOT NULL, risk_message TEXT, calculated_at INTEGER NOT NULL
);

CREATE TABLE misconceptions (
    id TEXT PRIMARY KEY, course_id TEXT, origin TEXT, summary TEXT, recorded_at INTEGER
);

CREATE TABLE materials (
    id TEXT PRIMARY KEY, course_id TEXT NOT NULL, tier TEXT NOT NULL, title TEXT, version TEXT,
    content_hash TEXT NOT NULL, imported_at INTEGER NOT NULL
);

-- Trigram tokens let Chinese text, which has no spaces between words, be searched by substring.
CREATE VIRTUAL TABLE material_text USING fts5(
    material_id UNINDEXED, course_id UNINDEXED, title, body, tokenize = 'trigram'
);

-- page_context is set for the per-page question sessions only.
CREATE TABLE tutor_sessions (
    id TEXT PRIMARY KEY, course_id TEXT, mode TEXT NOT NULL, phase TEXT NOT NULL, title TEXT,
    task_id TEXT, solution_unlocked INTEGER NOT NULL, page_context TEXT, updated_at INTEGER NOT NULL
);

CREATE TABLE tutor_turns (
    id TEXT PRIMARY KEY, session_id TEXT NOT NULL, role TEXT NOT NULL, classification TEXT, content TEXT,
    created_at INTEGER NOT NULL, replaced INTEGER NOT NULL
);
CREATE INDEX tutor_turns_session ON tutor_turns(session_id);

CREATE TABLE tutor_session_assets (
    session_id TEXT NOT NULL, asset_id TEXT NOT NULL, selected INTEGER NOT NULL, attached_at INTEGER NOT NULL,
    PRIMARY KEY (session_id, asset_id)
);

-- scope is classroom-cloud or tutor:<session id>. The first grant time is kept.
CREATE TABLE consents (scope TEXT PRIMARY KEY, granted_at INTEGER NOT NULL);
-- == End section: helper-store-data ==
