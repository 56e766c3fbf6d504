"""Stand-in for the academic worker: the program's Python worker (worker-python/src), which is not in
this repository. WorkerProcessSupervisor starts it as `python -m academic_worker --port N
[--staging-root DIR] [--product STUDENT]` with this folder as working directory.

It serves norlator.worker.v1 (src/main/proto/academic_worker.proto) on 127.0.0.1 with
Debian's tools: OCR_CPU with tesseract, KEYFRAMES with ffmpeg scene changes (each frame's text read
by tesseract), and RetrievalService over the texts that it extracted. There is no speech model here,
so TRANSCRIBE only adds a warning saying so. Needs python3-grpcio, python3-protobuf,
protobuf-compiler (the message classes are generated from the .proto at start), tesseract-ocr, ffmpeg.
"""
import argparse, re, shutil, subprocess, sys, tempfile
from concurrent import futures
from pathlib import Path

import grpc

PROTO = Path(__file__).resolve().parents[3] / "src/main/proto/academic_worker.proto"
PACKAGE = "norlator.worker.v1"


def load_messages():
    out = tempfile.mkdtemp(prefix="academic-worker-")
    try:
        subprocess.run(["protoc", f"-I{PROTO.parent}", f"--python_out={out}", str(PROTO)], check=True)
        sys.path.insert(0, out)
        import academic_worker_pb2
        sys.path.remove(out)
        return academic_worker_pb2
    finally:
        shutil.rmtree(out, ignore_errors=True)


pb = load_messages()
LANGS = "chi_sim+eng" if "chi_sim" in subprocess.run(
    ["tesseract", "--list-langs"], capture_output=True, text=True).stdout.split() else "eng"


def ocr(image):
    done = subprocess.run(["tesseract", str(image), "stdout", "-l", LANGS], capture_output=True, text=True)
    if done.returncode != 0:
        raise RuntimeError(done.stderr.strip()[-300:])
    return done.stdout.strip()


def keyframes(video):
    """The first frame and every scene change, each lasting until the next one."""
    with tempfile.TemporaryDirectory() as frames:
        done = subprocess.run(["ffmpeg", "-hide_banner", "-nostdin", "-i", str(video), "-vf",
                               "select='eq(n,0)+gt(scene,0.3)',showinfo", "-vsync", "vfr",
                               f"{frames}/%05d.png"], capture_output=True, text=True)
        if done.returncode != 0:
            raise RuntimeError(done.stderr.strip()[-300:])
        starts = [int(float(t) * 1000) for t in re.findall(r"Parsed_showinfo.*?pts_time:([0-9.]+)", done.stderr)]
        duration = subprocess.run(["ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                                   str(video)], capture_output=True, text=True).stdout.strip()
        end = int(float(duration) * 1000) if duration else (starts[-1] if starts else 0)
        parts = []
        for i, start in enumerate(starts):
            text = ocr(Path(frames, f"{i + 1:05d}.png")) or f"关键帧 {start // 60000}:{start // 1000 % 60:02d}"
            parts.append(pb.TimedTextPart(start_ms=start, end_ms=starts[i + 1] if i + 1 < len(starts) else end,
                                          text=text, confidence=0.8, keyframe_ms=start))
        return parts


class Worker:
    def __init__(self, staging_root):
        self.staging_root = staging_root
        self.texts = {}  # staged input id -> extracted text, searched by RetrievalService

    def process(self, request, context):
        response = pb.StagedAssetResponse()
        if not self.staging_root or not Path(self.staging_root, request.staged_input_id).is_file():
            response.error.code, response.error.safe_message = "INPUT_NOT_FOUND", "找不到暂存的输入文件"
            return response
        source = Path(self.staging_root, request.staged_input_id)
        for operation in request.operations:
            try:
                if operation == pb.ASSET_OPERATION_OCR_CPU:
                    response.extracted_text = ocr(source)
                elif operation == pb.ASSET_OPERATION_KEYFRAMES:
                    response.timed_parts.extend(keyframes(source))
                elif operation == pb.ASSET_OPERATION_TRANSCRIBE:
                    response.warnings.append("TRANSCRIBE: 此环境没有语音模型，未转写")
            except Exception as failure:  # one failed operation leaves the others' results usable
                response.warnings.append(f"{pb.AssetOperation.Name(operation)}: {failure}")
        self.texts[request.staged_input_id] = "\n".join(
            [response.extracted_text] + [part.text for part in response.timed_parts])
        return response

    def search(self, request, context):
        terms = re.findall(r"\w+", request.query.lower())
        hits = []
        for source, text in self.texts.items():
            if request.allowed_source_ids and source not in request.allowed_source_ids:
                continue
            for i, line in enumerate(l for l in text.splitlines() if l.strip()):
                score = sum(term in line.lower() for term in terms) / max(1, len(terms))
                if score > 0:
                    hits.append(pb.RetrievalHit(fragment_id=f"{source}#{i}", text=line, score=score, citation=pb.Citation(
                        source_ref=pb.SourceRef(source_id=source, locator=f"line {i + 1}"), quote_span=line)))
        hits.sort(key=lambda hit: -hit.score)
        return pb.RetrievalResponse(hits=hits[:request.limit or 10])


def unary(method, request_type, response_type):
    return grpc.unary_unary_rpc_method_handler(method, request_deserializer=request_type.FromString,
                                               response_serializer=response_type.SerializeToString)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--staging-root")
    parser.add_argument("--product", default="STUDENT")
    args = parser.parse_args()
    worker = Worker(args.staging_root)
    server = grpc.server(futures.ThreadPoolExecutor(max_workers=4))
    server.add_generic_rpc_handlers([
        grpc.method_handlers_generic_handler(f"{PACKAGE}.AssetProcessingService", {
            "Process": unary(worker.process, pb.StagedAssetRequest, pb.StagedAssetResponse)}),
        grpc.method_handlers_generic_handler(f"{PACKAGE}.RetrievalService", {
            "Search": unary(worker.search, pb.RetrievalRequest, pb.RetrievalResponse)}),
    ])
    server.add_insecure_port(f"127.0.0.1:{args.port}")
    server.start()
    print(f"academic worker stand-in ({args.product}) on 127.0.0.1:{args.port}, OCR languages {LANGS}",
          file=sys.stderr, flush=True)
    server.wait_for_termination()


if __name__ == "__main__":
    main()
